/*
 * Serves two buttons on the biometric settings model: submitting the entered PIN to a coroutine in
 * the model's scope, or dismissing the settings. A null model makes every form a no-op.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.conversation.BiometricSetupStage
import kotlinx.coroutines.launch

/**
 * Submits the biometric setup PIN or dismisses the biometric settings.
 *
 * @property model Biometric settings model this action works on.
 *
 * @property classId Selects PIN submission (0) or dismissal.
 */
class BiometricPinSubmitAction(private val model: BiometricSettingsViewModel?, private val classId: Byte) : Function0<Unit> {

    /**
     * 0: when idle at the PIN stage with at least six digits, clears the PIN field, marks the state busy and starts
     * setup with the PIN characters.
     *
     * Otherwise: dismisses the biometric settings.
     */
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                if (model != null) {
                    val state = model.state
                    val value = state.value
                    if (value != null) {
                        val pin = value.pin
                        if (!value.busy && value.stage == BiometricSetupStage.Pin && pin.length >= 6) {
                            // The PIN is copied to a char array before the field is cleared, so
                            // the launched block still receives the characters while the state
                            // shows an empty PIN. For example, pin 123456 passes six chars and
                            // leaves pin empty and busy true.
                            val charArray = pin.toCharArray()
                            state.value = value.copy(pin = "", error = null, busy = true)
                            model.scope.launch(block = ChatsViewModel31(model, charArray, null, 2))
                        }
                    }
                }
            }
            1 -> {
                if (model != null) {
                    model.onDismiss()
                }
            }
            else -> {
                if (model != null) {
                    model.onDismiss()
                }
            }
        }
    }
}
