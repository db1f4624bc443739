/*
 * Builds and holds the state for one contact's profile screen from the contact record, the chat's
 * privacy-mode status and the chat-lock status. Two collectors started at construction call reload
 * on every emission of contacts.version and chatLock.cachedDiffer, so the screen follows changes
 * without a manual refresh. User actions run as coroutines in viewModelScope. Block and remove set
 * removed on success, while lock, unlock and privacy failures publish their message through error.
 * UserFacingException from reload is caught inside each collector, so one failed reload does not
 * end collection; any other exception would cancel that collector.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.contactDetails
import app.spirit.messenger.data.requestPrivacyMode
import app.spirit.messenger.data.respondPrivacyMode
import app.spirit.messenger.data.UserFacingException
import app.spirit.ui.screens.conversation.ChatLockRowUi
import app.spirit.ui.screens.conversation.ContactProfileUiState
import app.spirit.ui.screens.conversation.PrivacyModeUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Contact profile screen state; reloaded whenever the contacts or the chat lock state change. */
class ContactProfileViewModel(
    val contactId: String,
    val contacts: Messenger,
    val chats: Messenger?,
    val chatLock: NodeChain?,
) : ViewModel() {
    val scope = viewModelScope

    /**
     * Starts with empty strings, false flags and null sections until the first reload fills them.
     * Nothing in this class sets confirmingBlock or confirmingRemove to true; it only clears them.
     */
    val state = MutableStateFlow(ContactProfileUiState("", "", false, false, false, false, null, null, null, null))
    /**
     * Becomes true only after a successful block or remove, and nothing here resets it.
     */
    val removed = MutableStateFlow(false)
    /**
     * Holds the message of the last failed lock, unlock or privacy call; nothing here clears it.
     */
    val error = MutableStateFlow<String?>(null)

    init {
        scope.launch {
            contacts.version.collect {
                try {
                    reload()
                } catch (e: UserFacingException) {
                    /* ignore */
                }
            }
        }
        chatLock?.let { cl ->
            scope.launch {
                cl.cachedDiffer.collect {
                    try {
                        reload()
                    } catch (e: UserFacingException) {
                        /* ignore */
                    }
                }
            }
        }
    }

    suspend fun reload() {
        // For an unknown contact it returns without touching state, so the screen keeps its
        // previous values.
        val d = contacts.contactDetails(contactId) ?: return
        // Null when chats is absent or spiritModeStatus returns null; the stale text is set only
        // while the mode is active.
        val privacy =
            chats?.let { ch ->
                ch.work { ch.privacyStatus(System.currentTimeMillis(), contactId) }.let { s ->
                    PrivacyModeUi(
                        active = s.active,
                        waitingForThem = s.waitingForThem,
                        myRequestOn = s.myRequestOn,
                        theirRequestOn = s.theirRequestOn,
                        canRequest = s.canRequest,
                        historyLine = if (s.active) "History: 5 messages can be reopened." else null,
                    )
                }
            }
        val lockRow =
            chatLock?.let { cl ->
                val status = cl.status()
                // Falls back to false when chats is null, chats() returns null or no chat has this
                // contactId; the first matching chat wins.
                val locked =
                    chats?.let { ch ->
                        ch.chats()?.firstOrNull { it.contactId == contactId }?.locked
                            ?: false
                    } ?: false
                ChatLockRowUi(locked, status.hasPin)
            }
        // copy leaves the dialog flags unchanged, so a reload while a dialog is open does not
        // close it.
        state.update { s ->
            s.copy(
                username = d.username,
                safetyNumber = d.safetyNumber,
                verified = d.verified,
                keyChanged = d.keyChanged,
                privacyMode = privacy,
                chatLock = lockRow,
                photo = ProfilePhotos.of(d.photo),
            )
        }
    }

    fun onBlockDismissed() {
        state.update { s -> s.copy(confirmingBlock = false) }
    }

    fun onRemoveDismissed() {
        state.update { s -> s.copy(confirmingRemove = false) }
    }

    fun block() {
        scope.launch {
            try {
                contacts.block(contactId)
                removed.value = true
            } catch (e: UserFacingException) {
                /* ignore */
            }
            // The dialog closes whether or not block succeeded; on failure removed stays false and
            // error is not set.
            state.update { s -> s.copy(confirmingBlock = false) }
        }
    }

    fun remove() {
        scope.launch {
            try {
                contacts.remove(contactId)
                removed.value = true
            } catch (e: UserFacingException) {
                /* ignore */
            }
            state.update { s -> s.copy(confirmingRemove = false) }
        }
    }

    fun dismiss() {
        // Best-effort; failures are ignored.
        scope.launch {
            try {
                contacts.dismiss(contactId)
            } catch (e: UserFacingException) {
                /* ignore */
            }
        }
    }

    /**
     * Does nothing without chatLock. State is not updated here; the lock row changes only when a
     * later reload runs.
     */
    fun lockChat() {
        chatLock?.let { cl ->
            scope.launch {
                try {
                    cl.lockChat(contactId)
                } catch (e: UserFacingException) {
                    error.value = e.message
                }
            }
        }
    }

    fun unlockChat() {
        chatLock?.let { cl ->
            scope.launch {
                try {
                    cl.unlockChat(contactId)
                } catch (e: UserFacingException) {
                    error.value = e.message
                }
            }
        }
    }

    fun onPrivacyRequest(
        on: Boolean,
        theirRequestOnly: Boolean,
    ) {
        val ch = chats ?: return
        scope.launch {
            try {
                // theirRequestOnly chooses acknowledging the contact's request over sending our
                // own, and on is passed through either way.
                if (theirRequestOnly) {
                    ch.respondPrivacyMode(contactId, on)
                } else {
                    ch.requestPrivacyMode(contactId, on)
                }
            } catch (e: UserFacingException) {
                error.value = e.message
            }
        }
    }
}
