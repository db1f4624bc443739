/*
 * The contact list and the badge counts shown over the tabs: pending incoming requests and unread
 * messages over all chats. Both follow the messenger's version flow.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.loadIncoming
import app.spirit.ui.screens.contacts.ContactsUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel(
    val contacts: Messenger,
    private val privacy: Messenger?,
) : ViewModel() {
    val scope = viewModelScope
    val state = MutableStateFlow(ContactsUiState(emptyList(), 0, 0))

    init {
        scope.launch { collectContacts(this@ContactsViewModel) }
        scope.launch {
            contacts.version.collect {
                val pending = contacts.work { contacts.loadIncoming() }.size
                val unread = contacts.chats().sumOf { it.unread }
                state.update { it.copy(pendingRequests = pending, totalUnread = unread) }
            }
        }
    }
}
