/*
 * Fills the chats lazy list in a fixed top-to-bottom order: the update card when ui is non-null,
 * the backup card when backupCheck is set, the pending-requests entry, then the chat content, and
 * last the locked chats entry. It reads counts from state but draws the already filtered visible
 * rows, so it relies on ContactScreensLambda29 having applied the search query.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritListRow

/** Chat list items: update and backup cards, requests entry, chat rows and the locked chats entry. */
internal class ContactScreensLambda45(
    private val ui: UpdateCardUi?,
    private val state: ChatsUiState,
    private val visible: List<ChatRowUi>,
    private val onUpdateCheck: () -> Unit,
    private val onInstallUpdate: () -> Unit,
    private val onBackupSetup: () -> Unit,
    private val onBackupRestore: () -> Unit,
    private val onBackupDismiss: () -> Unit,
    private val onOpenRequests: () -> Unit,
    private val query: MutableState<String>,
    private val onOpenChat: (String) -> Unit,
    private val onOpenLockedChats: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
    if (ui != null) {
        scope.item {
            UpdateCard(
                ui,
                onUpdateCheck,
                onInstallUpdate,
            )
        }
    }
    val lockedHidden = state.lockedHidden
    if (state.backupCheck) {
        scope.item {
            BackupCheckCard(
                onBackupSetup,
                onBackupRestore,
                onBackupDismiss,
            )
        }
    }
    if (state.pendingRequests > 0) {
        scope.item(content = ContactScreensLambda3(state, onOpenRequests, lockedChats = false))
    }
    // There are three cases. With no rows at all, an empty state appears unless locked chats are
    // hidden. With rows but none matching, a no-matches line quotes the query. Otherwise the
    // matches are drawn.
    if (state.rows.isEmpty()) {
        // With zero rows but two hidden locked chats, this middle part stays blank and only the
        // locked entry below appears.
        if (lockedHidden == 0) {
            scope.item {
                SpiritEmptyState(
                    title = "No conversations yet",
                    body = "Your private conversations will appear here.",
                )
            }
        }
    } else if (visible.isEmpty()) {
        scope.item {
            Text(
                "No matches for \"${query.value}\"",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    } else {
        // All matching rows go into one item inside a single card, so they are composed together
        // rather than as separate lazy items.
        scope.item {
            SpiritCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // The trailing text adds the unread count only when it is positive: unread 3 appends "
                // • 3" after the time, while unread 0 leaves the time alone.
                visible.forEach { row ->
                    SpiritListRow(
                        title = row.username,
                        subtitle = row.preview,
                        trailing = { Text(row.time + if (row.unread > 0) " • ${row.unread}" else "") },
                        onClick = { onOpenChat(row.contactId) },
                        leading = {
                            SpiritAvatar(
                                row.username,
                                bitmap = row.photo,
                                size = 44.dp,
                            )
                        },
                    )
                }
            }
        }
    }
    // This entry comes last, so locked chats always sit below every visible row.
    if (lockedHidden > 0) {
        scope.item(content = ContactScreensLambda3(state, onOpenLockedChats, lockedChats = true))
    }
    }
}
