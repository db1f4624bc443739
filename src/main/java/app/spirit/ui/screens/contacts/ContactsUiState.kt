/*
 * Holds the contacts list together with counts of pending requests and unread items.
 */
package app.spirit.ui.screens.contacts

data class ContactsUiState(
    val contacts: List<ContactRowUi>,
    val pendingRequests: Int,
    val totalUnread: Int,
)
