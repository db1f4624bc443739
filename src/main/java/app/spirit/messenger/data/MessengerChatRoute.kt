/*
 * What the conversation and chat-list screens ask of Messenger beyond its own members: whether a
 * Protected Media v2 item can go to a contact now.
 */
package app.spirit.messenger.data

/** Whether Protected Media v2 can go to this contact now: its Spirit opens protected media. */
suspend fun Messenger.canSendProtectedV2(contactId: String): Boolean = work {
    runCatching { requireProtectedMediaSupport(contactId) }.isSuccess
}

/** How many contact requests wait for this phone's answer. */
suspend fun Messenger.count(): Int = work {
    store.requests().count { it.direction == app.relay.storage.RequestDirection.INCOMING }
}

/** Whether a backup password is set (the backup keys exist), so the chat list can offer its check. */
suspend fun Messenger.hasPassword(): Boolean = work { store.backupKeys() != null }

/**
 * Whether this phone opens protected items (its own capability flags, "spirit:protectedView:..."):
 * on unless the flag is explicitly off.
 */
fun Messenger.textAndCallsEnabled(): Boolean =
    store.setting("spirit_own_caps")?.split(":")?.getOrNull(1) != "0"

/** Deletes one message on this phone only (its attachment file too); the contact keeps their copy. */
suspend fun Messenger.deleteHere(contactId: String, messageId: String) = work {
    store.deleteMessage(contactId, messageId)?.let { deleteLocalBlob(it) }
    changed()
}

/** Asks the contact to turn Privacy Mode on ([on]) or off. */
suspend fun Messenger.requestPrivacyMode(contactId: String, on: Boolean) {
    work { SpiritModeRequest(this, contactId, on, 1).privacyRequest() }
}

/** Answers the contact's Privacy Mode request: [accept] agrees, otherwise declines. */
suspend fun Messenger.respondPrivacyMode(contactId: String, accept: Boolean) {
    work { SpiritModeRequest(this, contactId, accept, 3).privacyAnswer() }
}

/** The contacts list's rows: every contact not blocked, by username. */
suspend fun Messenger.loadContacts(): List<app.spirit.ui.screens.contacts.ContactRowUi> = work {
    store.contacts().filter { !it.blocked }.sortedBy { it.username.lowercase() }.map {
        app.spirit.ui.screens.contacts.ContactRowUi(
            it.contactId, it.username, it.verification == app.relay.storage.VerificationState.VERIFIED, !it.established,
        )
    }
}

/** Drops a voice message being recorded, sending nothing; without one there is nothing to do. */
internal fun app.spirit.messenger.ui.ConversationViewModel.cancelRecording(recorder: VoiceRecorder) {
    if (state.value.recordingSeconds == null) return
    recorder.cancel()
    onRecordingStopped()
}

/**
 * Withdraws this phone's open Privacy Mode request: the mode goes back to where it was (off for an
 * "on" request, active for an "off" one) and a PrivacyCancel naming the request tells the contact.
 */
suspend fun Messenger.cancelPrivacyRequest(contactId: String) {
    work {
        val sendable = sendableContact(contactId)
        val now = clock()
        val current = PhotoPrep.effective(privacyRecord(contactId), now, privacyPolicy)
        val requestId = current.requestId
        if (!PhotoPrep.open(current) || !current.requestMine || requestId == null) {
            throw UserFacingException("There's no Privacy Mode request to withdraw.", null)
        }
        val next = PhotoPrep.settled(current, if (!current.requestOn) app.relay.storage.PrivacyState.ACTIVE else app.relay.storage.PrivacyState.OFF, now, null)
        applyPrivacy(sendable, OrderPlan(next, listOf(app.spirit.identity.ContactMessage.PrivacyCancel(requestId))), now)
    }
}
