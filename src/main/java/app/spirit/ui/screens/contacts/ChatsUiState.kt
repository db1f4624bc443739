/*
 * Bundles the chat rows with pending-request, total-unread and locked-hidden counts and a
 * backup-check flag.
 */
package app.spirit.ui.screens.contacts

data class ChatsUiState(
    val rows: List<ChatRowUi>,
    val pendingRequests: Int,
    val totalUnread: Int,
    val lockedHidden: Int,
    val backupCheck: Boolean,
)
