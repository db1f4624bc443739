/*
 * Freezes all ten arguments of one SpiritMessageBubble call, including the optional header and
 * footer slots, and forwards them positionally when the content is invoked.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritMessageBubbleContent(
    private val text: String,
    private val isOutgoing: Boolean,
    private val sender: String?,
    private val modifier: Modifier,
    private val timestamp: String?,
    private val header: (@Composable () -> Unit)?,
    private val footer: (@Composable () -> Unit)?,
    private val selected: Boolean,
    private val onLongPress: (() -> Unit)?,
    private val status: String?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so the field order must match SpiritMessageBubble's
        // parameter order exactly.
        SpiritMessageBubble(
            text,
            isOutgoing,
            sender.orEmpty(),
            modifier,
            timestamp,
            header,
            footer,
            selected,
            onLongPress,
            status ?: "Message options"
        )
    }
}
