/*
 * The profile header's actions: the unread badge, shown while any chat has unread messages. The
 * list holds the conversations stacked under the header; the badge shows only while there are some.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import app.spirit.ui.components.SpiritBadge

class ListStateContent(
    private val stack: List<*>,
    private val totalUnread: MutableState<*>,
    private val kind: Byte,
) : (RowScope) -> Unit {
    override fun invoke(scope: RowScope) {
        val unread = (totalUnread.value as? Number)?.toInt() ?: 0
        if (unread > 0 && stack.isNotEmpty()) SpiritBadge(unread)
    }
}
