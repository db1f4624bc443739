/*
 * Drives the Locked Chats page. The state starts with no rows, plus a PIN prompt unless the lock
 * session is already open. Two collectors, one on the chat list version and one on the unlock flow
 * taken from lock, call reload only while the session is open. Reload fills the rows with the
 * locked chats and clears the prompt. Clearing the view model clears the session.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.Messenger
import app.spirit.ui.screens.contacts.ChatRowUi
import app.spirit.ui.screens.conversation.ChatPinUi

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Locked Chats page. While the chat-lock session is open, the list of locked
 * chats is reloaded whenever the chat list changes or the session is unlocked;
 * otherwise the page starts with the PIN prompt.
 */
class LockedChatsViewModel(
    val chats: Messenger,
    val lock: NodeChain,
) : ViewModel() {
    /**
     * Formats an epoch-second time in the default locale's short time style, for each row's
     * last message time.
     */
    val time: (Long) -> String? = { at -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at * 1000)) }
    val scope: CoroutineScope = viewModelScope

    /**
     * The pin is null when the session is already open, and the rows stay empty until the first
     * reload.
     */
    val state = MutableStateFlow(
        LockedChatsUiState(
            emptyList(),
            if (lock.innerCoordinator.isOpen()) null else ChatPinUi(),
        ),
    )

    val error = MutableStateFlow<String?>(null)

    init {
        scope.launch {
            chats.version.collect {
                if (lock.innerCoordinator.isOpen()) try {
                    reload()
                } catch (e: Throwable) {
                    // A closed store ends as a cancellation, so the reload just stops.
                    if (e !is CancellationException) error.value = e.message
                }
            }
        }
        scope.launch {
            val unlocks = lock.cachedDiffer
            unlocks.collect {
                if (lock.innerCoordinator.isOpen()) try {
                    reload()
                } catch (e: Throwable) {
                    // A closed store ends as a cancellation, so the reload just stops.
                    if (e !is CancellationException) error.value = e.message
                }
            }
        }
    }

    // Leaving the page clears the lock session.
    override fun onCleared() = lock.innerCoordinator.clear()

    /**
     * Keeps only locked chats. An outgoing last text "hi" shows as "You: hi", a missing text as
     * "No messages" and a missing time as empty. The PIN prompt is always removed.
     */
    suspend fun reload() {
        state.update {
            it.copy(
                rows = chats.chats()
                    .filter { it.locked }.map {
                        ChatRowUi(
                            it.contactId, it.username,
                            it.lastText?.let { text -> if (it.lastOutgoing) "You: $text" else text }
                                ?: "No messages",
                            it.lastAt?.let(time) ?: "", it.unread,
                            true, ProfilePhotos.of(it.photo),
                            false,
                        )
                    },
                pin = null,
            )
        }
    }
}
