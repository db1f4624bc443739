/*
 * Draws one padded list entry whose kind is chosen by lockedChats: false gives the
 * pending-requests entry and true gives the locked chats row. onClick is whatever the caller
 * passed for that kind, and ContactScreensLambda45 builds one of each as its counts require.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritListRow

/** Chat list entry leading either to pending requests or to the locked chats. */
internal class ContactScreensLambda3(
    private val state: ChatsUiState,
    private val onClick: () -> Unit,
    private val lockedChats: Boolean,
) : (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
    if (!lockedChats) {
        RequestsEntry(
            state.pendingRequests,
            onClick,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    } else {
        SpiritCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The count picks the wording: 1 gives "1 chat · chat PIN", while 3 gives "3 chats ·
            // chat PIN".
            val lockedHidden = state.lockedHidden
            SpiritListRow(
                title = "Locked chats",
                subtitle = if (lockedHidden == 1) "1 chat · chat PIN" else "$lockedHidden chats · chat PIN",
                onClick = onClick,
                leading = { Icon(Icons.Default.Lock, contentDescription = null) },
            )
        }
    }
    }
}
