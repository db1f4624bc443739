/*
 * What the conversation and chat-list screens ask of Messenger beyond its own members: whether a
 * Protected Media v2 item can go to a contact now.
 */
package app.spirit.messenger.data

/** Whether Protected Media v2 can go to this contact now: its Spirit opens protected media. */
suspend fun Messenger.canSendProtectedV2(contactId: String): Boolean = work {
    runCatching { requireProtectedMediaSupport(contactId) }.isSuccess
}

/** How many contact requests the Requests page lists: incoming ones and this phone's own sent ones. */
suspend fun Messenger.count(): Int = work { requests().size }

/**
 * Whether a backup password is set (the backup keys exist) and its check is due, so the chat list
 * can offer it: never checked yet (stage 0 of the "backup_check" schedule), or past the next date.
 */
suspend fun Messenger.hasPassword(): Boolean = work {
    val schedule = store.setting("backup_check")?.split(":")
    store.backupKeys() != null && (schedule == null || schedule[0] == "0" || clock() >= schedule[1].toLong())
}

/** Records a right backup-password check: the next one is due after the schedule's following interval. */
suspend fun Messenger.backupCheckPassed() = work {
    val stage = (store.setting("backup_check")?.substringBefore(":")?.toIntOrNull() ?: 0) + 1
    val days = OrderRules.intervalsDays[minOf(stage, OrderRules.intervalsDays.lastIndex)]
    store.saveSetting("backup_check", "$stage:${clock() + days * 86_400_000L}")
    changed()
}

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

/**
 * Withdraws this phone's open Spirit Mode request: the pair goes back to where it was (off for an
 * "on" request, on for an "off" one, a paused pair stays paused) and a CANCEL naming the request
 * tells the contact.
 */
suspend fun Messenger.cancelSpiritModeRequest(contactId: String) {
    work {
        val sendable = sendableContact(contactId)
        val now = clock()
        val current = OrderRules.effective(spiritRecord(contactId), now, privacyPolicy)
        val requestId = current.requestId
        if (!OrderRules.open(current, now, privacyPolicy) || !current.requestMine || requestId == null) {
            throw UserFacingException("There's no Spirit Mode request to withdraw.", null)
        }
        val state = if (current.state == app.relay.storage.SpiritModeState.PAUSED) current.state
            else if (current.requestOn) app.relay.storage.SpiritModeState.OFF else app.relay.storage.SpiritModeState.ACTIVE
        val event = app.spirit.identity.ContactMessage.SpiritMode(app.spirit.identity.SpiritModeEvent.CANCEL, requestId, maxOf(current.myEpoch, myEpoch(), 1))
        applySpirit(sendable, OrderPlan(OrderRules.settled(current, state, now), listOf(event)), now)
    }
}
