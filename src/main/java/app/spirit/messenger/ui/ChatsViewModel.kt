/*
 * Rebuilds the chat list whenever the chats source or the optional lock reports a change, and
 * publishes one ChatsUiState per reload. Each reload reads the lock status, filters out locked
 * chats, picks a preview text and a time for each row, and then replaces the whole state at once.
 * The collectors started in init drive reload.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import androidx.compose.ui.node.NodeChain
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.count
import app.spirit.messenger.data.hasPassword
import app.spirit.ui.screens.contacts.ChatRowUi
import app.spirit.ui.screens.contacts.ChatsUiState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Loads chat summaries, maps them to UI rows and publishes them as [ChatsUiState].
 */
class ChatsViewModel(
    internal val chats: Messenger,
    private val contacts: Messenger,
    private val chatLock: NodeChain?,
    internal val accounts: Messenger?,
) : ViewModel() {
    /**
     * Formats epoch seconds as 24-hour hours and minutes in the device time zone; for example, 0
     * read in UTC gives "00:00".
     */
    private val time: (Long) -> String = formatter@{ epochSeconds ->
        Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
    }

    internal val scope: CoroutineScope = viewModelScope

    /**
     * Holds an empty list, zero counts and backupCheck false until the first reload finishes.
     */
    val state = MutableStateFlow(ChatsUiState(emptyList(), 0, 0, 0, false))

    init {
        scope.launch {
            chats.version.collect(ReloadCollector(this@ChatsViewModel))
        }
        if (chatLock != null) {
            scope.launch {
                chatLock.changes.collect(ReloadCollector(this@ChatsViewModel))
            }
        }
    }

    suspend fun reload() {
        val status = chatLock?.status()
        // Locked chats stay hidden unless the lock reports otherwise.
        val hideLocked = status?.hidden ?: true
        val allSummaries = chats.chats()
        val summaries = allSummaries
            .filter { !(it.locked && hideLocked) }
        val rows = summaries.map { summary ->
            val last = when {
                summary.locked && summary.lastText == null -> "Locked chat"
                summary.lastText == null -> "No messages"
                summary.spirit || !summary.lastOutgoing -> summary.lastText
                else -> "You: ${summary.lastText}"
            }
            ChatRowUi(
                contactId = summary.contactId,
                username = summary.username,
                preview = last,
                time = summary.lastAt?.let(time) ?: "",
                unread = summary.unread,
                locked = summary.locked,
                photo = ProfilePhotos.of(summary.photo),
                spirit = summary.spirit,
            )
        }
        val contactCount = contacts.count()
        // lockedHidden counts from allSummaries, because the locked rows were already
        // filtered out. backupCheck falls back to false when accounts is null or hasPassword
        // throws.
        state.value = ChatsUiState(
            rows = rows,
            pendingRequests = contactCount,
            totalUnread = rows.sumOf { it.unread },
            lockedHidden = if (hideLocked) allSummaries.count { it.locked } else 0,
            backupCheck = accounts?.runCatching { hasPassword() }?.getOrDefault(false) ?: false,
        )
    }
}
