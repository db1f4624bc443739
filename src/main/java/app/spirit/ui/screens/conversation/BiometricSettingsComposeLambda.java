/*
 * Composable callback for the biometric setting, where one class does two jobs chosen by classId,
 * which each constructor fixes. Variant 0 draws the toggle from the setting's on and busy flags.
 * Variant 1 calls BiometricSettingRow again with the same setting and request when the row
 * restarts.
 */
package app.spirit.ui.screens.conversation;

import androidx.compose.runtime.GapComposer;

import androidx.compose.ui.Modifier;
import app.spirit.ui.components.SpiritAppComponentsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;


public final class BiometricSettingsComposeLambda implements Function2 {
    public final /* synthetic */ byte classId;
    public final /* synthetic */ BiometricSettingUi f$0;
    public final /* synthetic */ BiometricSettingActions f$1;

    public /* synthetic */ BiometricSettingsComposeLambda(BiometricSettingUi biometricSettingUi, BiometricSettingActions request) {
        this.classId = 0;
        this.f$0 = biometricSettingUi;
        this.f$1 = request;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // 0 renders the toggle; otherwise the whole row is recomposed.
        switch (this.classId) {
            // The body runs only when shouldExecute allows it; it gets the lowest changed bit and
            // whether the two low bits differ from 2, so flags 2 give changed 0 and false.
            case 0:
                GapComposer composer = (GapComposer) obj;
                int newFlags = ((Integer) obj2).intValue();
                int changed = (newFlags & 1);
                if (composer.shouldExecute(changed, (newFlags & 3) != 2)) {
                    // The toggle is enabled only while the setting is not busy.
                    SpiritAppComponentsKt.SpiritToggle(this.f$0.getOn(), this.f$1.onToggle, "Unlock with fingerprint or face", Modifier.Companion, !this.f$0.getBusy());
                } else {
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            default:
                GapComposer composer2 = (GapComposer) obj;
                ((Integer) obj2).intValue();
                // The incoming flags are read and thrown away; the row is ordinary Compose source
                // and finds the composer itself.
                CallScreensKt.BiometricSettingRow(this.f$0, this.f$1);
                return Unit.INSTANCE;
        }
    }

    /**
     * The variant argument is ignored; choosing this overload is what selects the restart branch.
     */
    public /* synthetic */ BiometricSettingsComposeLambda(BiometricSettingUi biometricSettingUi, BiometricSettingActions request, int variant) {
        this.classId = 1;
        this.f$0 = biometricSettingUi;
        this.f$1 = request;
    }
}
