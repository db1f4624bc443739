/*
 * Captures a chat row's title, subtitle, preview, unread count, pin and mute flags, optional
 * bitmap avatar and click handler, and draws SpiritChatRow from them on invocation.
 */
package app.spirit.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap

private class SpiritChatRowContent(
    private val title: String,
    private val subtitle: String,
    private val preview: String,
    private val unreadCount: Int,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val pinned: Boolean,
    private val avatar: AndroidImageBitmap?,
    private val muted: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position, so reordering the fields changes which value SpiritChatRow
        // receives.
        SpiritChatRow(
            title,
            subtitle,
            preview,
            unreadCount,
            onClick,
            modifier,
            pinned,
            avatar,
            muted
        )
    }
}
