/*
 * Manages per-contact side effects of a messenger account: sending the user's profile photo to
 * contacts, clearing session state on sign-out, and running Spirit Mode, in which each contact
 * pair agrees on a shared state through control messages and, while protected, seals outgoing text
 * and attachment metadata. Incoming control messages go through spiritReceived, which loads the
 * stored record, resolves it through OrderRules, builds a new record with optional replies and a
 * notice, and passes them to applySpirit. Sealing uses the contact's stored chat public key, while
 * opening uses the secret cached in spiritSecrets under the contact id. Opening therefore works
 * only after a secret is placed there and stops once spiritSessionClosed wipes it. Both paths
 * share the "sm1:" prefix, the "spirit-mode-v1" label and an AAD from spiritAad.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageKind
import app.relay.storage.MessageRecord
import app.relay.storage.SecureDatabase
import app.relay.storage.SpiritModeState
import app.spirit.identity.BackupMarketOrders
import app.spirit.identity.ContactMessage
import app.spirit.identity.SpiritModeEvent
import app.spirit.messenger.ui.NewBackupSpiritReplacement
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * spiritStore and spiritAccess are nullable, and every Spirit Mode method returns its input
 * unchanged or does nothing when either one it needs is null.
 */
class Messenger(
    val store: SecureDatabase,
    val clock: () -> Long,
    val spiritStore: SecureDatabase?,
    val spiritAccess: KeyringSpiritModeAccess?,
    val privacyPolicy: PhotoPrep,
) : ProtectedV2Source, ProtectedSource {

    /**
     * Keyed by contactId, this holds the secret that spiritOpenAttachment uses to open that
     * contact's sealed attachments. The arrays are zeroed before removal in spiritSessionClosed,
     * so nothing else should keep references to them.
     */
    val spiritSecrets: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()

    suspend fun shareProfilePhoto() {
        val version = store.profilePhotoVersion("@me")
        // A version of 0 means no photo has been set, so nothing is sent.
        if (version == 0L) { return }
        val photo = store.profilePhoto("@me")
        for (contact in store.contacts()) {
            if (!contact.established || contact.blocked) { continue }
            val key = "photo_sent:${contact.contactId}"
            // A per-contact setting records the last version sent, and a missing or unparseable
            // value counts as 0. For example, if a contact has "3" stored and the current version
            // is 4, the photo is sent. If both are 4, the contact is skipped.
            val sent = store.setting(key)?.toLongOrNull() ?: 0L
            if (sent >= version) { continue }
            try {
                // The marker is saved only after sendControl returns, so a send that throws leaves
                // the old value in place and the same contact is tried again on the next call.
                sendControl(contact, ContactMessage.ProfilePhoto(version, photo?.jpeg))
                store.saveSetting(key, version.toString())
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still stops, while any other
                // failure only skips that contact and the loop moves on to the next one.
                throw error
            } catch (e: Exception) {
            }
        }
    }

    /** Ends this device's session. */
    suspend fun signOut() {
        work {
            stopDeviceIdRotation(); stopLinkedDeviceSync()
            closeRoster(); closeGroupRoster()
            closePostsSession()
            backupExportControlAllowed = false; backupRestoreControlAllowed = false
            blessedLinker?.expire()
            revocationProof = ""
            balanceToken = ""
            // Each store wipe is wrapped in runCatching so that a failure there cannot stop the
            // remaining fields from being reset.
            runCatching { store.clearSessionKey() }
            runCatching { store.deleteAll() }
            directory = null
            identity = null
            retention = 0
            lastNotificationAt = 0
            lastPreviewAt = 0
            blessedLinker = null
            outboxAttempt = mutableMapOf()
            lastInboxChallenge = null
            // This zeroes and drops every cached Spirit Mode secret, so sealed attachments can no
            // longer be opened after sign-out.
            spiritSessionClosed()
            balancePending = emptyList<String>()
            balanceChallenge = null
            balanceConsumed = false
            client?.close(); client = null
            connections = mutableListOf()
            counterparties = mutableMapOf()
            pending = mutableListOf()
            connected = false
            account = null
            recoveryUrl = null
            profilePhotos = emptyMap()
            profilePhotoVersion = null
            acknowledged = 0
        }
    }

    fun spiritOpenAttachment(identity: ContactIdentity, attachment: AttachmentRecord): AttachmentRecord {
        val sealed = attachment.sealed
        // Only values carrying the "sm1:" prefix written by spiritSealAttachment are opened, and
        // anything else is returned unchanged.
        if (sealed == null || !sealed.startsWith("sm1:")) { return attachment }
        val access = spiritAccess ?: return attachment
        val secret = spiritSecrets[identity.contactId] ?: return attachment
        return try {
            val aad = spiritAad(identity, attachment)
            // The AAD is rebuilt from the same identity and attachment, so opening only succeeds
            // when it matches the one used at sealing.
            val sealedBytes = Base64.getDecoder().decode(sealed.removePrefix("sm1:"))
            val plain = access.keyring().open(secret, "spirit-mode-v1", aad, sealedBytes)
            val fields = String(plain, Charsets.UTF_8).split("\n")
            // The payload must have exactly the seven fields that spiritSealAttachment joins with
            // newlines, in the same order: key, Base64 name, mime, width, height, durationMs and
            // thumbnail. An empty name or thumbnail field becomes null.
            if (fields.size != 7) { return attachment }
            attachment.copy(
                key = fields[0],
                name = fields[1].takeIf { it.isNotEmpty() }?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_8) },
                mime = fields[2],
                width = fields[3].toInt(),
                height = fields[4].toInt(),
                durationMs = fields[5].toLong(),
                thumbnail = fields[6].takeIf { it.isNotEmpty() },
                sealed = null,
            )
        } catch (e: Exception) {
            // A failure in decoding, decryption or number parsing returns the still-sealed
            // attachment instead of throwing.
            attachment
        }
    }

    /** Applies a Spirit Mode control message from a contact to the pair's stored state. */
    suspend fun spiritReceived(identity: ContactIdentity, control: ContactMessage.SpiritMode, observedAt: Long) {
        // Without a Spirit Mode store, or for a contact that is not established, the message is
        // ignored.
        if (spiritStore == null || !identity.established) { return }
        var record = spiritRecord(identity.contactId)
        val sessionEpoch = myEpoch()
        // A message is stale only when an epoch has already been seen from this contact
        // (theirEpoch > 0) and the incoming epoch is lower. With theirEpoch 0, nothing is ever
        // stale.
        val staleRequest = record.theirEpoch > 0 && control.epoch < record.theirEpoch
        val event = control.event
        var orders: BackupMarketOrders? = null
        // Stale messages are dropped, except REQUEST and RESET, which still get through.
        if (staleRequest && event !== SpiritModeEvent.REQUEST && event !== SpiritModeEvent.RESET) {
            return
        }
        // All of the values read below come from the record after OrderRules.effective, not from
        // the raw stored one.
        record = OrderRules.effective(record, observedAt, privacyPolicy)
        val requestID = record.requestId
        val theirEpoch = record.theirEpoch
        val requestExpires = record.requestOn
        val requestFromMe = record.requestMine
        val previousState = record.state
        // For a stale message the contact's epoch moves back to the incoming value, and otherwise
        // it only grows. For example, with theirEpoch 5, a stale epoch 3 gives 3, while a fresh
        // epoch 7 gives 7.
        val epoch = if (staleRequest) control.epoch else maxOf(theirEpoch, control.epoch)
        // This is the epoch put on our replies and is never below 1. With myEpoch 0 and a session
        // epoch of 0, it is 1.
        val ownEpoch = maxOf(record.myEpoch, sessionEpoch).coerceAtLeast(1)
        val protection = OrderRules.open(record, observedAt, privacyPolicy)
        when (control.event) {
            // Here requestExpires holds record.requestOn. If we already have an open "on" request
            // of our own, an incoming one completes it: the pair becomes ACTIVE and an ACCEPT goes
            // back with our epoch.
            SpiritModeEvent.REQUEST -> if (protection && requestFromMe && requestExpires) {
                record = OrderRules.settled(record, SpiritModeState.ACTIVE, observedAt)
                    .copy(theirEpoch = epoch, confirmedBalanceDays = Math.floorDiv(observedAt, 86_400_000L))
                orders = BackupMarketOrders(record, listOf(ContactMessage.SpiritMode(SpiritModeEvent.ACCEPT, control.id, ownEpoch)), "Spirit Mode is on.")
            } else if (protection && !requestFromMe && requestExpires) {
                // A repeat of the contact's pending request only refreshes the epoch, while a new
                // request id replaces the pending request.
                record = if (requestID == control.id) {
                    record.copy(theirEpoch = epoch)
                } else {
                    record.copy(requestExpires = observedAt, requestId = control.id, theirEpoch = epoch, theirEpochAt = observedAt)
                }
                orders = BackupMarketOrders(record)
            } else if (previousState == SpiritModeState.OFF) {
                record = record.copy(state = SpiritModeState.REQUESTED, requestOn = true, requestExpires = observedAt, requestId = control.id, requestMine = false, theirEpoch = epoch, theirEpochAt = observedAt)
                orders = BackupMarketOrders(record)
            } else {
                record = record.copy(state = SpiritModeState.PAUSED, requestOn = true, requestExpires = observedAt, requestId = control.id, requestMine = false, theirEpoch = epoch, theirEpochAt = observedAt)
                orders = BackupMarketOrders(record, notice = "Spirit Mode is paused. @{name} asked to turn it on again.")
            }
            SpiritModeEvent.ACCEPT -> {
                // An ACCEPT is applied only if OrderRules.answersMine confirms it answers our own
                // "on" request. Otherwise it is ignored.
                if (!OrderRules.answersMine(record, control, observedAt, privacyPolicy, true)) { return }
                record = OrderRules.settled(record, SpiritModeState.ACTIVE, observedAt).copy(theirEpoch = epoch, confirmedBalanceDays = Math.floorDiv(observedAt, 86_400_000L))
                orders = BackupMarketOrders(record, listOf(ContactMessage.SpiritMode(SpiritModeEvent.ACTIVE, control.id, ownEpoch)), "Spirit Mode is on.")
            }
            SpiritModeEvent.DECLINE,
            SpiritModeEvent.DISABLE_DECLINE -> {
                // A declined "on" request leaves the pair off; a declined "off" request restores the previous state.
                if (!OrderRules.answersMine(record, control, observedAt, privacyPolicy, control.event == SpiritModeEvent.DECLINE)) { return }
                // After a DISABLE_DECLINE, a PAUSED pair stays paused and any other state returns
                // to ACTIVE.
                val restoredState = if (control.event == SpiritModeEvent.DECLINE) SpiritModeState.OFF else if (previousState != SpiritModeState.PAUSED) SpiritModeState.ACTIVE else previousState
                record = OrderRules.settled(record, restoredState, observedAt).copy(declinedAt = observedAt, theirEpoch = epoch)
                orders = BackupMarketOrders(record, notice = "Spirit Mode request declined.")
            }
            SpiritModeEvent.DISABLE_REQUEST -> when {
                // The contact's "off" request crosses our own open "off" request, so the pair
                // turns OFF and a DISABLE_ACCEPT is sent back.
                protection && requestFromMe && !requestExpires -> {
                    record = OrderRules.settled(record, SpiritModeState.OFF, observedAt)
                        .copy(theirEpoch = epoch)
                    orders = BackupMarketOrders(record, listOf(ContactMessage.SpiritMode(SpiritModeEvent.DISABLE_ACCEPT, control.id, ownEpoch)), "Spirit Mode is off.")
                }
                protection && !requestFromMe && !requestExpires -> if (requestID == control.id) {
                    record = record.copy(theirEpoch = epoch)
                    orders = BackupMarketOrders(record)
                } else {
                    record = record.copy(requestExpires = observedAt, requestId = control.id, theirEpoch = epoch, theirEpochAt = observedAt)
                    orders = BackupMarketOrders(record)
                }
                else -> if (previousState == SpiritModeState.OFF || previousState == SpiritModeState.REQUESTED) {
                    // If the pair is OFF or REQUESTED there is nothing to turn off. The stored
                    // record only gets the new epoch, and a DISABLE_ACCEPT is sent with no notice.
                    orders = BackupMarketOrders(record.copy(theirEpoch = epoch), listOf(ContactMessage.SpiritMode(SpiritModeEvent.DISABLE_ACCEPT, control.id, ownEpoch)))
                } else {
                    record = record.copy(
                        state = if (previousState == SpiritModeState.ACTIVE || previousState == SpiritModeState.DISABLE_REQUESTED) SpiritModeState.DISABLE_REQUESTED else previousState,
                        requestOn = false,
                        requestExpires = observedAt,
                        requestId = control.id,
                        requestMine = false, theirEpoch = epoch, theirEpochAt = observedAt,
                    )
                    orders = BackupMarketOrders(record)
                }
            }
            SpiritModeEvent.DISABLE_ACCEPT -> {
                if (!OrderRules.answersMine(record, control, observedAt, privacyPolicy, false)) { return }
                record = OrderRules.settled(record, SpiritModeState.OFF, observedAt).copy(theirEpoch = epoch)
                orders = BackupMarketOrders(record, notice = "Spirit Mode is off.")
            }
            // A CANCEL is applied only when it withdraws the contact's own pending request with a
            // matching id.
            SpiritModeEvent.CANCEL -> if (protection && !requestFromMe && requestID == control.id) {
                // PAUSED stays PAUSED. Otherwise a withdrawn "on" request (requestExpires true)
                // leaves the pair OFF, and a withdrawn "off" request leaves it ACTIVE.
                val stateAfterCancel = if (previousState == SpiritModeState.PAUSED) previousState else if (requestExpires) SpiritModeState.OFF else SpiritModeState.ACTIVE
                record = OrderRules.settled(record, stateAfterCancel, observedAt)
                    .copy(theirEpoch = epoch)
                orders = BackupMarketOrders(record, notice = "Spirit Mode request withdrawn.")
            }
            // ACTIVE only records a changed epoch while the pair is on or waiting to turn off, so
            // repeats with the same epoch save nothing.
            SpiritModeEvent.ACTIVE -> if ((previousState == SpiritModeState.ACTIVE || previousState == SpiritModeState.DISABLE_REQUESTED) && epoch != theirEpoch) {
                record = record.copy(theirEpoch = epoch, theirEpochAt = observedAt)
                orders = BackupMarketOrders(record)
            }
            // A RESET carrying the epoch already stored for the contact is treated as a duplicate
            // and ignored.
            SpiritModeEvent.RESET -> if (control.epoch == theirEpoch) {
                return
            } else if (!OrderRules.protects(record, observedAt, privacyPolicy)) {
                record = record.copy(theirEpoch = epoch, theirEpochAt = observedAt)
                orders = BackupMarketOrders(record)
            } else {
                record = record.copy(state = SpiritModeState.PAUSED, requestOn = true, requestExpires = observedAt, requestId = control.id, requestMine = false, theirEpoch = epoch, theirEpochAt = observedAt)
                orders = BackupMarketOrders(record, notice = "Spirit Mode is paused. @{name} asked to turn it on again.")
            }
        }
        // Branches that leave orders null, such as a CANCEL with an id that does not match,
        // neither save nor send anything.
        orders?.let { applySpirit(identity, it, observedAt) }
    }

    /**
     * A fresh record for the contact id is returned when there is no store or nothing has been
     * saved for that contact.
     */
    fun spiritRecord(contactId: String): SpiritModeRecord =
        spiritStore?.spiritMode(contactId) ?: SpiritModeRecord(contactId = contactId)
    suspend fun spiritRecovered(floorMilliseconds: Int) {
        work {
            store.updateSpiritFloor(floorMilliseconds)
        }
    }
    fun spiritSealAttachment(identity: ContactIdentity, attachment: AttachmentRecord): AttachmentRecord {
        val store = spiritStore ?: return attachment
        val access = spiritAccess ?: return attachment
        // Attachments that are already sealed, protected photos, attachments still uploading, and
        // pairs that OrderRules says are not protected at this moment all go out unchanged.
        if (attachment.sealed != null
            || attachment.kind == MessageKind.PROTECTED_PHOTO
            || attachment.state === AttachmentState.UPLOADING
            || !OrderRules.protects(store.spiritMode(identity.contactId), clock(), privacyPolicy)
        ) {
            return attachment
        }
        val dialog = store.spiritChatKey(identity.contactId) ?: return attachment
        // The name is Base64-encoded so that a newline in it cannot split the payload into extra
        // fields when spiritOpenAttachment reads it back.
        val real = listOf(
            attachment.key,
            attachment.name?.let { b64(it.toByteArray(Charsets.UTF_8)) } ?: "",
            attachment.mime, attachment.width.toString(), attachment.height.toString(),
            attachment.durationMs.toString(), attachment.thumbnail ?: "",
        ).joinToString("\n")
        // All visible metadata is blanked, so the sealed payload becomes the only place those
        // values are kept.
        return attachment.copy(
            key = "", name = null, mime = "", thumbnail = null, width = 0,
            height = 0, durationMs = 0,
            sealed = "sm1:" + b64(access.keyring().seal(dialog.publicKey, "spirit-mode-v1", spiritAad(identity, attachment), real.toByteArray(Charsets.UTF_8))),
        )
    }

    fun spiritSealMessage(identity: ContactIdentity, message: MessageRecord): MessageRecord {
        val store = spiritStore ?: return message
        val access = spiritAccess ?: return message
        // Empty text, records with state "NOTE", already sealed messages and unprotected pairs are
        // left as they are.
        if (message.sealed != null || message.text.isEmpty() || message.state == "NOTE"
            || !OrderRules.protects(store.spiritMode(identity.contactId), clock(), privacyPolicy)
        ) {
            return message
        }
        val dialog = store.spiritChatKey(identity.contactId) ?: return message
        return message.copy(
            text = "",
            sealed = "sm1:" + b64(access.keyring().seal(dialog.publicKey, "spirit-mode-v1", spiritAad(identity, message), message.text.toByteArray(Charsets.UTF_8))),
        )
    }

    fun spiritSessionClosed() {
        // Each secret is zeroed in place before the map is cleared, so the key bytes no longer
        // hold their values afterwards.
        spiritSecrets.values.forEach { it.fill(0) }
        spiritSecrets.clear()
        changed()
    }

    suspend fun startNewBackup(
        passphrase: CharArray,
        spiritMode: NewBackupSpiritReplacement,
    ) {
        work { startNewBackupBlock(passphrase, spiritMode = spiritMode) }
    }
}
