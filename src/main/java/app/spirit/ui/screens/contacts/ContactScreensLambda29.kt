/*
 * Builds the chats list body inside a column: when there are no chat rows, no pending requests and
 * no hidden locked chats, it shows a single empty state with a find-contact action; otherwise it
 * shows an optional search bar and a lazy list. The search text lives in the caller-owned query
 * state. Typing writes to it, the next composition refilters the rows, and the filtered list, the
 * state and all callbacks go to ContactScreensLambda45, which lays out the list items.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritSearchBar
import app.spirit.ui.components.matchesUsernameQuery

/** Chats list shell. */
internal class ContactScreensLambda29(
    private val state: ChatsUiState,
    private val onFindContact: () -> Unit,
    private val ui: UpdateCardUi?,
    private val onUpdateCheck: () -> Unit,
    private val onInstallUpdate: () -> Unit,
    private val onBackupSetup: () -> Unit,
    private val onBackupRestore: () -> Unit,
    private val onBackupDismiss: () -> Unit,
    private val onOpenRequests: () -> Unit,
    private val onOpenChat: (String) -> Unit,
    private val onOpenLockedChats: () -> Unit,
    private val query: MutableState<String>
) : (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
    val rows = state.rows
    // All three counts must be zero; with zero rows but, say, two pending requests, the list is
    // still shown so the requests entry stays reachable.
    if (rows.isEmpty() && state.pendingRequests == 0 && state.lockedHidden == 0) {
        SpiritEmptyState(
            title = "No conversations yet",
            body = "Your private conversations will appear here.",
            modifier = Modifier.padding(top = 48.dp),
            actionLabel = "Find a contact",
            onAction = onFindContact,
        )
    } else {
        // The search bar appears only when there are rows to filter, so an empty chat list with
        // only requests or locked chats has no search field.
        if (rows.isNotEmpty()) {
            SpiritSearchBar(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
        // Reading query.value here ties the filtering to composition, so each keystroke produces a
        // fresh visible list.
        val visible = rows.filter { matchesUsernameQuery(it.username, query.value) }

        // weight needs the column's scope, and it gives the list the height left under the search
        // bar.
        with(scope) {
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                content = ContactScreensLambda45(
                    ui,
                    state,
                    visible,
                    onUpdateCheck,
                    onInstallUpdate,
                    onBackupSetup,
                    onBackupRestore,
                    onBackupDismiss,
                    onOpenRequests,
                    query,
                    onOpenChat,
                    onOpenLockedChats,
                ),
            )
        }
    }
    }
}
