/*
 * The recovery-needed callback the privacy screens hand their view models (PrivacyViewModelFactory).
 * It captures nothing, so it is a singleton, and it does nothing: the screen itself shows the
 * "Recovery needed" state from the view model's cards, so no further step is taken here.
 */
package app.spirit.messenger.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SpiritAppPrivacyVm implements Function0<Unit> {
    public static final SpiritAppPrivacyVm INSTANCE = new SpiritAppPrivacyVm();

    private SpiritAppPrivacyVm() {
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
