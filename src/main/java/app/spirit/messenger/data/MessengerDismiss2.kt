/*
 * Extension functions on Messenger that sit between callers and its store for contact requests,
 * blocking, chat locks, capability checks and conversation loading. Most of them change the store
 * and then call changed(); the chat-lock paths also call store.checkpoint() after the transform.
 * Capability checks compare a contact's numeric level against thresholds of 1 for protected
 * photos, 2 for videos and 3 for protected media, and throw UserFacingException naming the contact
 * when the level is too low. Reading a locked chat needs the secret key from chatLock, and that
 * key array is zeroed once it has been used.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageKind
import app.relay.storage.RequestDirection
import app.relay.storage.SpiritModeState
import app.relay.storage.VerificationState
import app.spirit.identity.ContactMessage
import java.util.concurrent.CancellationException
import net.zetetic.database.sqlcipher.SQLiteDatabase

internal suspend fun Messenger.dismissRequest(requestId: String) {
    // An incoming request's sender is told through its reply mailbox, the one accept answers
    // through; a send that fails keeps the request.
    store.request(requestId)?.takeIf { it.direction == RequestDirection.INCOMING }?.let {
        val reply = ContactIdentity(it.sessionId, it.username, "", "", "", VerificationState.UNVERIFIED, "", "", "", it.replyMailboxId, it.replyWrite)
        try {
            Messenger.outbound(reply)?.let { to -> relay.send(to, encryptPayload(reply, ContactMessage.Decline(me().username).encode()), false, false) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { throw UserFacingException(Messenger.networkMessage(e), null) }
    }
    store.deleteRequest(requestId)
    changed()
}

/**
 * Level 1 or higher passes, so a level of 0 returns false.
 */
internal fun Messenger.supportsProtectedPhotos(contactId: String): Boolean =
    store.contactCapabilities(contactId) >= 1

internal fun Messenger.supportsVideos(contactId: String): Boolean =
    store.contactCapabilities(contactId) >= 2

// Decrypts a locked chat with the key derived from the chat PIN.
internal fun Messenger.openChatLock(contactId: String) {
    val contact = store.contact(contactId)
        ?: throw UserFacingException("This contact no longer exists.", null)
    // A missing chatLock and a missing key are reported the same way, as a PIN that has not been
    // entered.
    val chatKey = chatLock?.secretKey()
        ?: throw UserFacingException("Enter your chat PIN first.", null)
    try {
        // The false flag selects the opening direction, and sealChatLock passes true to the same
        // call.
        store.transformChat(
            contactId,
            false,
            { openLockedText(contact, chatKey, it) },
            { openLockedMedia(contact, chatKey, it) },
        )
    } finally {
        // The key is wiped in finally, so it is zeroed even if a text or media transform throws.
        chatKey.fill(0)
    }
    // This only runs after a successful transform, because a throw skips the checkpoint and
    // changed().
    store.checkpoint()
    changed()
}

// Encrypts a chat with the chat PIN's public key.
internal fun Messenger.sealChatLock(contactId: String) {
    val contact = store.contact(contactId)
        ?: throw UserFacingException("This contact no longer exists.", null)
    // Sealing only needs the public key, so unlike openChatLock no PIN entry is required here.
    if (chatLock?.publicKey() == null) {
        throw UserFacingException("Set a chat PIN first.", null)
    }
    // The sealing helpers receive a copy that is marked as not unlocked.
    val sealing = contact.copy(locked = true)
    store.transformChat(
        contactId,
        true,
        { sealLockedText(sealing, it) },
        { sealLockedMedia(sealing, it) },
    )
    store.checkpoint()
    changed()
}

internal fun Messenger.requireVideoSupport(contactId: String) {
    // sendableContact runs first, so its own checks fail before the capability is looked at.
    val contact = sendableContact(contactId)
    if (store.contactCapabilities(contactId) < 2) {
        throw UserFacingException(
            "@" + contact.username + "'s Spirit needs an update before it can play videos.",
            null,
        )
    }
}

internal fun Messenger.loadConversation(contactId: String): Conversation? {
    // A missing contact or a blocked contact yields null.
    val contact = store.contact(contactId)?.takeUnless { it.blocked } ?: return null
    val verified = contact.verification == VerificationState.VERIFIED
    val locked = contact.locked
    // A key is only fetched for locked chats, so unlocked chats never touch chatLock.
    val chatKey = if (locked) chatLock?.secretKey() else null
    if (locked && chatKey == null) {
        // Locked chat without the PIN: only the header is shown.
        return Conversation(
            contact.username,
            verified,
            contact.established,
            emptyList(),
            locked = true,
            lockedClosed = true,
        )
    }
    try {
        // A single timestamp feeds both the privacy status and the message list, so they agree on
        // the same instant.
        val now = clock()
        val status = privacyStatus(now, contactId)
        return Conversation(
            contact.username,
            verified,
            contact.established,
            chatMessages(contact, chatKey, now, status),
            status,
            contact.locked,
            photo = store.profilePhoto(contactId)?.jpeg,
        )
    } finally {
        // The key is zeroed after the messages are built, and also when building them throws.
        chatKey?.fill(0)
    }
}

internal fun Messenger.attachmentRecord(attachmentId: String): AttachmentRecord? =
    store.attachment(attachmentId)

internal fun Messenger.contactRecord(contactId: String): ContactIdentity? =
    store.contact(contactId)

internal fun Messenger.ackMessage(messageId: String) {
    // After the Messenger is closed, acks are dropped without an error.
    if (!closed) {
        store.markAcked(listOf(messageId))
    }
}

internal fun Messenger.clearChatLock(contactId: String) {
    val contact = store.contact(contactId)
    // A missing contact is skipped, but backupOutOfDate() and changed() still run.
    if (contact != null) {
        store.saveContact(contact.copy(locked = false))
    }
    backupOutOfDate()
    changed()
}

/**
 * The result is true when the attachment's kind is a protected photo or when any protected-media
 * entry exists; the second lookup only runs if the first check is false.
 */
internal fun Messenger.isProtectedMedia(attachmentId: String): Boolean =
    store.attachment(attachmentId)?.kind == MessageKind.PROTECTED_PHOTO ||
        store.protectedMedia(attachmentId) != null

internal fun Messenger.sendableContactRecord(contactId: String): ContactIdentity =
    sendableContact(contactId)

internal fun Messenger.currentPrivacyStatus(contactId: String): PrivacyModeStatus =
    privacyStatus(clock(), contactId)

internal fun Messenger.supportsProtectedView(contactId: String): Boolean {
    // The property is copied to a local so the null check and the call use the same value.
    val spirit = spiritStore
    return spirit != null && spirit.contactSpiritCaps(contactId).protectedView
}

internal fun Messenger.blockRequest(requestId: String) {
    val request = store.request(requestId) ?: return
    val username = request.username
    // Without an ed25519 key, the row is keyed by "@" plus the username.
    val blockedKey = request.ed25519 ?: "@$username"
    val now = clock()
    val values = ContentValues()
    values.put("ed25519", blockedKey)
    values.put("username", username)
    values.put("at", now)
    // CONFLICT_REPLACE makes a repeat block of the same key overwrite the row, which refreshes
    // username and at.
    store.db.insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    store.deleteRequest(requestId)
    changed()
}

internal fun Messenger.requireProtectedMediaSupport(contactId: String) {
    val contact = sendableContact(contactId)
    val spirit = spiritStore
    // The spirit store's level wins when that store exists; otherwise the store's contact
    // capability is used.
    val level = if (spirit != null) {
        spirit.contactSpiritCaps(contactId).level
    } else {
        store.contactCapabilities(contactId)
    }
    if (level < 3) {
        throw UserFacingException(
            "@" + contact.username + "'s Spirit needs an update before it can open protected media.",
            null,
        )
    }
}

internal fun Messenger.requireProtectedPhotoSupport(contactId: String) {
    val contact = sendableContact(contactId)
    if (store.contactCapabilities(contactId) < 1) {
        throw UserFacingException(
            "@" + contact.username + "'s Spirit needs an update before it can open protected photos.",
            null,
        )
    }
}

internal fun Messenger.spiritModeStatus(contactId: String): SpiritModeStatus {
    val now = clock()
    val policy = privacyPolicy
    // Without a spirit store, a fixed status is returned in which only the fifth flag is true.
    val spirit = spiritStore
        ?: return SpiritModeStatus(
            false, false, false, false, true, null, false, false, null, false, false, false,
        )
    // The effective record is computed once, and every later OrderRules call uses the same now and
    // policy.
    val record = OrderRules.effective(spiritRecord(contactId), now, policy)
    val requestMine = record.requestMine
    val open = OrderRules.open(record, now, policy)
    // My spirit counts as on only when myEpoch() is positive.
    val mySpiritOn = myEpoch() > 0
    val protects = OrderRules.protects(record, now, policy)
    // When the shared mode does not protect the chat, local settings decide instead; for example,
    // protects false with a locally protected contact gives protectedChat true and localOnly true.
    val protectedChat = if (!protects) {
        val contact = store.contact(contactId)
        contact != null && locallyProtects(contact, now, mySpiritOn && allChatsOn())
    } else {
        true
    }
    val on = OrderRules.isOn(record, now, policy)
    val paused = record.state == SpiritModeState.PAUSED
    val pendingMine = open && requestMine
    val requestOn = record.requestOn
    // This is null unless an open request belongs to the contact, in which case it carries
    // requestOn.
    val pendingTheirs = if (open && !requestMine) requestOn else null
    val canRequestMine = mySpiritOn && OrderRules.canRequest(record, true, now, policy)
    val canRequestTheirs = mySpiritOn && OrderRules.canRequest(record, false, now, policy)
    // activatedDay is reported only while the mode is on.
    val activatedDay = if (OrderRules.isOn(record, now, policy)) record.activatedDay else null
    val contactSpirit = spirit.contactSpiritCaps(contactId).spirit
    // Protected only by local settings, not by the shared spirit mode.
    val localOnly = protectedChat && !protects
    return SpiritModeStatus(
        on,
        paused,
        protectedChat,
        pendingMine,
        requestOn,
        pendingTheirs,
        canRequestMine,
        canRequestTheirs,
        activatedDay,
        mySpiritOn,
        contactSpirit,
        localOnly,
    )
}

internal fun Messenger.unblock(ed25519: String) {
    // The blocked row is removed first, then the blocked flag is cleared on every contact whose
    // identity key matches.
    store.db.delete("blocked", "ed25519 = ?", arrayOf(ed25519))
    val unblocked = store.contacts().filter { it.blocked && it.identityEd25519 == ed25519 }
    for (contact in unblocked) {
        store.saveContact(contact.copy(blocked = false))
    }
    changed()
}

internal fun Messenger.displayHeader(contactId: String): Pair<String, ByteArray?>? {
    // Blocked contacts get no header, which matches loadConversation.
    val contact = store.contact(contactId)?.takeUnless { it.blocked } ?: return null
    return Pair(contact.username, store.profilePhoto(contact.contactId)?.jpeg)
}

internal fun Messenger.outboundContact(contactId: String) =
    store.contact(contactId)?.let { Messenger.outbound(it) }
