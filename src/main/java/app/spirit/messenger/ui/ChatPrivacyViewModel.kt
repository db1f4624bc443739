/*
 * Builds the chat privacy summary for one contact. It reads the conversation and, when a second
 * messenger is given, that contact's spirit mode status and the text-and-calls setting, then
 * publishes them as display strings.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import app.spirit.messenger.data.Conversation
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.SpiritModeStatus
import app.spirit.messenger.data.spiritModeStatus
import app.spirit.messenger.data.textAndCallsEnabled
import app.spirit.ui.screens.spiritmode.ChatPrivacyUi

class ChatPrivacyViewModel(
    val contactId: String,
    val chats: Messenger,
    val spirit: Messenger?,
) : ViewModel() {
    val state = MutableStateFlow(ChatPrivacyUi(username = ""))
    init {
        // Loads once at creation; any later refresh needs an explicit reload call.
        viewModelScope.launch { reload() }
    }
    suspend fun reload() {
        // With no conversation for the contact, state keeps its previous value, which starts with
        // a blank title.
        val convo: Conversation = chats.conversation(contactId) ?: return
        val status: SpiritModeStatus? = spirit?.spiritModeStatus(contactId)
        val chatLockText = if (convo.locked) "Locked" else "Off"
        // Branch order sets priority: a status with theirRequestOn set and on true shows Request
        // received.
        val spiritModeText = when {
            status == null -> "Off"
            status.theirRequestOn != null -> "Request received"
            status.waitingForThem -> "Waiting for @${convo.username}"
            status.on -> "On"
            status.paused -> "Paused"
            else -> "Off"
        }
        val privacyModeText = if (convo.privacyMode.active) "On" else "Off"
        // Default on: without a spirit messenger this reads on; only an explicit off shows off.
        val textAndCallsOn = spirit?.textAndCallsEnabled() ?: true
        val textAndCallsText = if (textAndCallsOn) "On" else "Off"
        state.value = ChatPrivacyUi(
            username = convo.username,
            chatLockStatus = chatLockText,
            spiritStatus = spiritModeText,
            privacyModeStatus = privacyModeText,
            protectedStatus = textAndCallsText,
        )
    }
}
