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

import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritSecondaryButton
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
) : (ColumnScope) -> Unit {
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
            SpiritSecondaryButton(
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
                    item(key = item.requestId) {
                        // Only the two outgoing kinds mark a sent request; every other kind is
                        // treated as incoming.
                        val isOutgoing = item.kind == RequestKind.OutgoingWaiting || item.kind == RequestKind.OutgoingDeclined
                        ContactRequestRow(
                            username = item.username,
                            subtitle = item.kind.statusText,
                            status = item.kind.name,
                            isOutgoing = isOutgoing,
                            onApprove = { onApprove(item.requestId) },
                            onDecline = { onDecline(item.requestId) },
                            onCancel = { onCancel(item.requestId) },
                            onBlockRecipient = { onBlockRecipient(item.requestId) },
                            onOpenChat = { onOpenChat(item.requestId) },
                        )
                    }
                }
            }
        }
    }
    }
}
