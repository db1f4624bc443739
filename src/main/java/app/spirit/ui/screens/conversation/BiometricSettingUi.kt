/*
 * Holds the biometric toggle, its setup stage, entered PIN, error and busy flag.
 */
package app.spirit.ui.screens.conversation

/** UI state for the biometric setting. */
data class BiometricSettingUi(
    val on: Boolean,
    val stage: BiometricSetupStage?,
    val pin: String,
    val error: String?,
    val busy: Boolean,
) {
    /**
     * Leaves out pin, error and busy.
     */
    override fun toString(): String = "BiometricSettingUi(on=$on, stage=$stage)"
}
