/*
 * Tap handler for the biometric setting: while the setting is not busy it calls the actions'
 * onOpen, and while busy it does nothing.
 */
package app.spirit.ui.screens.conversation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;


public final class BiometricSettingsTapLambda implements Function0 {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ BiometricSettingUi f$0;
    public final /* synthetic */ BiometricSettingActions f$1;

    public /* synthetic */ BiometricSettingsTapLambda(BiometricSettingUi biometricSettingUi, BiometricSettingActions request, byte b) {
        this.classId = b;
        this.f$0 = biometricSettingUi;
        this.f$1 = request;
    }

    @Override
    public final Object invoke() {
        // Both classId branches do the same busy check and call, so the byte passed in never
        // changes the outcome.
        if (this.classId != 0) {
            if (!this.f$0.getBusy()) {
                this.f$1.onOpen.invoke();
            }
            return Unit.INSTANCE;
        }
        if (!this.f$0.getBusy()) {
            this.f$1.onOpen.invoke();
        }
        return Unit.INSTANCE;
    }
}
