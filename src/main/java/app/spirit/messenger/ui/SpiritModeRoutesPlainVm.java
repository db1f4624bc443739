/*
 * The recovery-needed callback one privacy screen hands its view model (PrivacyViewModelFactory).
 * It captures nothing, so it is a singleton, and it does nothing: the screen itself shows the
 * "Recovery needed" state from the view model's cards, so no further step is taken here.
 */
package app.spirit.messenger.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SpiritModeRoutesPlainVm implements Function0<Unit> {
    public static final SpiritModeRoutesPlainVm INSTANCE = new SpiritModeRoutesPlainVm();

    private SpiritModeRoutesPlainVm() {
    }

    @Override
    public Unit invoke() {
        return Unit.INSTANCE;
    }
}
