/*
 * The conversation screen's actions that ChatRoute binds to the view model and no other file
 * declares: the draft and its reply, sending, message options, the two deletes, revealing a
 * message in Privacy Mode, the chat PIN, locking the chat, privacy answers, blocking, saving and
 * the prepared video. Each changes the screen state at once and runs its Messenger call on the
 * view model's scope; a UserFacingException shows as the screen's error.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.ChatPinResult
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.cancelPrivacyRequest
import app.spirit.messenger.data.deleteHere
import app.spirit.messenger.data.requestPrivacyMode
import app.spirit.messenger.data.respondPrivacyMode
import app.spirit.messenger.data.sendText
import app.spirit.messenger.data.sendVideo
import app.spirit.ui.screens.conversation.ChatPinUi
import app.spirit.ui.screens.conversation.QuoteUi
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Options

/** Runs [block] on the view model's scope, showing a UserFacingException as the error. */
private fun ConversationViewModel.act(block: suspend () -> Unit) {
    scope.launch {
        try {
            block()
        } catch (e: UserFacingException) {
            error.value = e.message
        }
    }
}

fun ConversationViewModel.onDraftChange(text: String) {
    state.update { it.copy(draft = text) }
}

/** Sends the trimmed draft (quoting the reply target, if any); a blank draft sends nothing. */
fun ConversationViewModel.onSend() {
    val text = state.value.draft.trim()
    if (text.isEmpty()) return
    val replyTo = replyToId
    replyToId = null
    state.update { it.copy(draft = "", replyingTo = null) }
    scope.launch {
        sendText(text, replyTo ?: "")
        reload()
    }
}

/** Sends the prepared video (quoting nothing); the send status shows until it is done. */
fun ConversationViewModel.onVideoSend() {
    val draft = videoDraft ?: return
    videoDraft = null
    state.update { it.copy(videoSend = null, working = "Encrypting\u2026") }
    scope.launch {
        sendVideo(draft, "")
        reload()
    }
}

/** Drops the prepared video and any source still staged for trimming. */
fun ConversationViewModel.onVideoCancel() {
    videoDraft = null
    videoSource?.discard()
    videoSource = null
    videoTrim.value = null
    state.update { it.copy(videoSend = null, working = null) }
}

fun ConversationViewModel.onMessageOptions(id: String) {
    state.update { it.copy(optionsFor = id) }
}

/** Quotes the message [id] above the composer; the next send replies to it. */
fun ConversationViewModel.onReply(id: String) {
    val message = state.value.messages.firstOrNull { it.id == id } ?: return
    replyToId = id
    val author = if (message.outgoing) "You" else "@${state.value.username}"
    val text = message.text.takeIf { it.isNotEmpty() } ?: message.attachment?.label ?: ""
    state.update { it.copy(replyingTo = QuoteUi(author, text), optionsFor = null) }
}

fun ConversationViewModel.onCancelReply() {
    replyToId = null
    state.update { it.copy(replyingTo = null) }
}

fun ConversationViewModel.onDeleteRequested(id: String) {
    state.update { it.copy(optionsFor = null, confirmingDeleteFor = id, confirmingLocalDeleteFor = null) }
}

fun ConversationViewModel.onLocalDeleteRequested(id: String) {
    state.update { it.copy(optionsFor = null, confirmingLocalDeleteFor = id, confirmingDeleteFor = null) }
}

/** Carries out whichever delete is being confirmed: for both phones, or on this phone only. */
fun ConversationViewModel.onDeleteConfirmed() {
    val both = state.value.confirmingDeleteFor
    val here = state.value.confirmingLocalDeleteFor
    onDeleteDismissed()
    if (replyToId == (both ?: here)) onCancelReply()
    act {
        if (both != null) chats.deleteForBoth(contactId, both) else if (here != null) chats.deleteHere(contactId, here)
        reload()
    }
}

fun ConversationViewModel.onDeleteDismissed() {
    state.update { it.copy(confirmingDeleteFor = null, confirmingLocalDeleteFor = null) }
}

fun ConversationViewModel.onAttach() {
    state.update { it.copy(attachMenuOpen = true, optionsFor = null) }
}

/** Shows the concealed message [id] in the clear while Privacy Mode is on (one at a time). */
fun ConversationViewModel.onReveal(id: String) {
    revealedId = id
    val playing = state.value.messages.firstOrNull { it.playing }?.id
    state.update { it.copy(messages = render(playing, messages)) }
}

/** Opens the protected photo or video of message [id] in its viewer. */
fun ConversationViewModel.onOpenProtected(id: String) {
    protectedViewer.value = id
}

/** Answers the contact's Privacy Mode request. */
fun ConversationViewModel.onPrivacyRespond(accept: Boolean) {
    act {
        chats.respondPrivacyMode(contactId, accept)
        reload()
    }
}

/** Asks the contact to turn Privacy Mode on or off. */
fun ConversationViewModel.onPrivacyRequest(on: Boolean) {
    act {
        chats.requestPrivacyMode(contactId, on)
        reload()
    }
}

/** Withdraws this phone's Privacy Mode request that the contact has not answered yet. */
fun ConversationViewModel.onPrivacyCancel() {
    act {
        chats.cancelPrivacyRequest(contactId)
        reload()
    }
}

/** Answers the contact's request to see earlier messages. */
fun ConversationViewModel.onHistoryRespond(allow: Boolean) {
    state.update { it.copy(historyRequest = false) }
    act {
        chats.respondHistory(contactId, allow)
        reload()
    }
}

fun ConversationViewModel.onChatPinChange(pin: String) {
    state.update { it.copy(chatPin = (it.chatPin ?: ChatPinUi()).copy(pin = pin, error = null)) }
}

/** Opens the chat lock with the PIN typed so far; a refusal shows in the PIN prompt. */
fun ConversationViewModel.onChatPinConfirm() {
    val lock = chatLock ?: return
    val pin = state.value.chatPin?.pin ?: return
    state.update { it.copy(chatPin = it.chatPin?.copy(busy = true)) }
    act {
        val result = lock.open(pin.toCharArray())
        if (result == ChatPinResult.Ok || result == ChatPinResult.NoLock) {
            if (result == ChatPinResult.Ok) openedLockHere = true
            state.update { it.copy(chatPin = null) }
            reload()
        } else {
            state.update { it.copy(chatPin = ChatPinUi(error = Options.Companion.chatPinErrorText(result))) }
        }
    }
}

/** Puts this chat behind the chat PIN; without a chat-lock manager there is nothing to do. */
fun ConversationViewModel.onLockChat() {
    val lock = chatLock ?: return
    act {
        // Without a chat PIN the manager refuses; its message says what to do.
        try { lock.lockChat(contactId) } catch (e: IllegalStateException) { error.value = e.message; return@act }
        reload()
    }
}

/** Takes this chat from behind the chat PIN. */
fun ConversationViewModel.onUnlockChat() {
    val lock = chatLock ?: return
    act {
        lock.unlockChat(contactId)
        reload()
    }
}

fun ConversationViewModel.onBlockRequested() {
    if (canBlock) state.update { it.copy(confirmingBlock = true) }
}

fun ConversationViewModel.onBlockDismissed() {
    state.update { it.copy(confirmingBlock = false) }
}

/** Blocks the contact; [blocked] turns true once it is done, and the dialog closes either way. */
fun ConversationViewModel.onBlockConfirmed() {
    act {
        try {
            chats.block(contactId)
            blocked.value = true
        } finally {
            onBlockDismissed()
        }
    }
}

/** Asks to save the content the viewer shows. */
fun ConversationViewModel.onSaveRequested() {
    if (pendingSave != null) state.update { it.copy(confirmingSave = true) }
}

/** Hands the held content to the host (saveRequest) and closes the viewer. */
fun ConversationViewModel.onSaveConfirmed() {
    val content = pendingSave
    state.update { it.copy(confirmingSave = false) }
    if (content != null) saveRequest.value = content
    pendingSave = null
    state.update { it.copy(viewer = null) }
}

fun ConversationViewModel.onSaveDismissed() {
    state.update { it.copy(confirmingSave = false) }
}
