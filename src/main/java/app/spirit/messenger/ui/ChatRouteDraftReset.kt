/*
 * Resets a forward draft: it clears isForwardDraft in the driver's view flow, then empties the
 * bound text state.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.MutableState
import app.spirit.messenger.spiritmode.SpiritChatDriver
import kotlinx.coroutines.flow.update

/**
 * Clears the forward flag in the driver's view and empties the text state.
 */
internal class ChatRouteDraftReset(
    private val driver: SpiritChatDriver,
    private val state: MutableState<String>,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        // Both branches run the same steps, so classId does not change the outcome.
        when (classId.toInt()) {
            0 -> {
                // update retries the copy if another writer changes the view in between, so the
                // view's other fields are kept.
                driver._view
                    .update { current -> current.copy(isForwardDraft = false) }
                state.value = ""
            }

            else -> {
                driver._view
                    .update { current -> current.copy(isForwardDraft = false) }
                state.value = ""
            }
        }
    }
}
