/*
 * Lays out the requests screen body in a column: an optional mute switch card, then either an
 * empty state or a decline-all button followed by a lazy list of request rows. It holds no state
 * of its own. The mute flag, the items and incomingCount come from the caller, and every action is
 * reported upward through a callback, with each row's callbacks bound to that request's peerId.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat

import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.icons.SpiritIconPaths

/** Requests screen body: mute card, decline-all button and the request list. */
internal class ContactScreensLambda36(
    private val state: RequestsUiState,
    private val incomingCount: Int,
    private val onDeclineAll: () -> Unit,
    private val onApprove: (String) -> Unit,
    private val onDecline: (String) -> Unit,
    private val onCancel: (String) -> Unit,
    private val onBlockRecipient: (String) -> Unit,
    private val onOpenChat: (String) -> Unit,
    private val onSetMuted: (Boolean) -> Unit,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
    // A null muted hides the card entirely. The switch shows state.muted, so it only flips once
    // the caller updates state after onSetMuted.
    state.muted?.let { muted ->
        SpiritCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            Switch(checked = muted, onCheckedChange = onSetMuted)
        }
    }
    if (state.items.isEmpty()) {
        SpiritEmptyState(
            title = "No requests",
            body = "Contact requests you send or receive will appear here.",
            icon = SpiritIconPaths.Contacts,
        )
    } else {
        // incomingCount is taken as given rather than counted from items, and the button appears
        // only for two or more.
        if (incomingCount > 1) {
            BundleCompat.SpiritSecondaryButton(
                "Decline all ($incomingCount)",
                onDeclineAll,
                Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxWidth(),
            )
        }
        with(scope) {
            // weight gives the list the height left under the mute card and the button.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                state.items.forEach { item ->
                    item(key = item.peerId) {
                        // Only the exact string "outgoing" marks a sent request; any other
                        // direction value is treated as incoming.
                        val isOutgoing = item.direction == "outgoing"
                        ContactRequestRow(
                            username = item.username,
                            subtitle = "Status: ${item.status} · Expires ${item.expires}",
                            status = item.status,
                            isOutgoing = isOutgoing,
                            onApprove = { onApprove(item.peerId) },
                            onDecline = { onDecline(item.peerId) },
                            onCancel = { onCancel(item.peerId) },
                            onBlockRecipient = { onBlockRecipient(item.peerId) },
                            onOpenChat = { onOpenChat(item.peerId) },
                        )
                    }
                }
            }
        }
    }
    }
}
