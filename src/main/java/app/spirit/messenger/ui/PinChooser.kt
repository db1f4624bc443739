/*
 * The choose-and-confirm steps of a PIN form, over the form's state: for a change the current PIN
 * first (stage 0), then the new PIN (stage 1) and the same again (stage 2). onContinue gives the
 * pair once the steps are done: (current, new) for a change, (new, new) otherwise.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState

class PinChooser(
    private val purpose: PinPurpose,
    private val read: () -> PinSetupUiState,
    private val write: (PinSetupUiState) -> Unit,
) {
    private var current: CharArray? = null
    private var chosen: CharArray? = null

    /** Takes the typed digits, up to 12. */
    fun onPin(text: String) {
        write(read().copy(pin = text.filter { it in '0'..'9' }.take(12), error = null))
    }

    fun onContinue(): Pair<Any, Any>? {
        val state = read()
        val pin = state.pin
        when (state.stage) {
            0 -> {
                if (pin.length < 6) {
                    write(PinChooserLambda0(0)(state) as PinSetupUiState)
                    return null
                }
                current = pin.toCharArray()
                write(state.copy(stage = 1, pin = "", error = null))
            }
            1 -> when {
                pin.length < 6 -> write(state.copy(error = "Use at least 6 digits."))
                easy(pin) -> write(state.copy(error = "That PIN is too easy to guess. Try another."))
                else -> {
                    chosen = pin.toCharArray()
                    write(state.copy(stage = 2, pin = "", error = null))
                }
            }
            else -> {
                val first = chosen ?: return null
                if (!pin.toCharArray().contentEquals(first)) {
                    first.fill('\u0000')
                    chosen = null
                    write(state.copy(stage = 1, pin = "", error = "The PINs didn't match. Choose a PIN again."))
                    return null
                }
                // The form starts over, so a step that fails after this can be tried again.
                write(state.copy(stage = if (purpose == PinPurpose.Change) 0 else 1, pin = ""))
                chosen = null
                val old = current
                current = null
                return if (purpose == PinPurpose.Change && old != null) old to first else first to first.copyOf()
            }
        }
        return null
    }

    /** One digit repeated, or digits that only count up or down by one. */
    private fun easy(pin: String): Boolean {
        val steps = pin.zipWithNext { a, b -> b - a }.toSet()
        return steps.size == 1 && steps.first() in -1..1
    }
}
