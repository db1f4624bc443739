/*
 * Keeps the ownership flag, title, body, click handlers and optional caption for one
 * SpiritCloudedBubble, and renders it with them whenever invoked as composable content.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SpiritCloudedBubbleContent(
    private val isOwn: Boolean,
    private val title: String,
    private val body: String,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val onLongClick: (() -> Unit)?,
    private val caption: String?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SpiritCloudedBubble(isOwn, title, body, modifier, onClick, onLongClick, caption ?: "Message options")
    }
}
