/*
 * Turns toggle and PIN-field events from the biometric settings screen into changes of the model's
 * state, with one instance per event kind chosen by the selector. The toggle path checks the busy
 * flag, so a second tap cannot start another disable while one is running. The PIN path writes the
 * typed text back and clears any shown error.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.conversation.BiometricSetupStage
import kotlinx.coroutines.launch

/**
 * Handles the biometric toggle and PIN input of the biometric settings.
 *
 * @property model Biometric settings model whose state this action changes.
 *
 * @property classId Selects toggle handling (0) or PIN input handling.
 */
class BiometricSettingsFlowAction(private val model: BiometricSettingsViewModel?, private val classId: Byte) : Function1<Any?, Unit> {

    /**
     * 0: turning on asks for the PIN, turning off marks the state busy and starts disabling; ignored while busy.
     *
     * Otherwise: stores the entered PIN.
     *
     * @param obj The new toggle value or the entered PIN.
     */
    override fun invoke(obj: Any?) {
        when (classId.toInt()) {
            0 -> {
                // A null model or a null state value makes either path a no-op. The casts require
                // the caller to pass a Boolean here and a String in the PIN path.
                val booleanValue = obj as Boolean
                if (model != null) {
                    val state = model.state
                    val value = state.value
                    if (value != null && !value.busy) {
                        if (booleanValue) {
                            state.value = value.copy(stage = BiometricSetupStage.Pin, pin = "", error = null)
                        } else {
                            state.value = value.copy(busy = true)
                            model.scope.launch(block = ChatsViewModel2(model, null, 2))
                        }
                    }
                }
            }
            else -> {
                val pin = obj as String
                if (model != null) {
                    val state2 = model.state
                    // The compareAndSet loop retries until the copy is applied to the exact value
                    // it was made from, so a concurrent change is not overwritten by a stale copy.
                    while (true) {
                        val current = state2.value
                        if (state2.compareAndSet(current, current?.copy(pin = pin, error = null))) {
                            break
                        }
                    }
                }
            }
        }
    }
}
