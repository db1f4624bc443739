/*
 * Stores a pin overlay's UI state, its selection, dismiss and confirm callbacks, and its title and
 * message, then renders ChatPinOverlay with them each time the content is invoked.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import app.spirit.ui.screens.conversation.ChatPinOverlay
import app.spirit.ui.screens.conversation.ChatPinUi

private class ChatPinOverlayContent(
    private val ui: ChatPinUi,
    private val onSelect: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val title: String,
    private val message: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ChatPinOverlay(ui, onSelect, onDismiss, onConfirm, title, message)
    }
}
