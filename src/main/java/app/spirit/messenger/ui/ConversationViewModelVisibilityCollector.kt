/*
 * Acts only when visibility turns false. It notifies the model, wipes a locked chat's messages and
 * pin input, then signals focus loss to any driver.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.conversation.ChatPinUi

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConversationViewModelVisibilityCollector(
    private val model: ConversationViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            model.onHidden()
            val state = model.state
            // A locked chat drops its messages and pin input once the screen is hidden.
            if (state.value.chatLocked && model.chatLock != null) {
                model.openedLockHere = false
                // Both the model's own list and the state copy are cleared, so neither keeps the
                // messages.
                model.messages = emptyList()
                state.update { s ->
                    s.copy(messages = emptyList(), chatPin = ChatPinUi())
                }
            }
            // Runs on every hide, locked or not; a null driver skips the call.
            model.spiritDriver?.onFocusLost()
        }
    }
}
