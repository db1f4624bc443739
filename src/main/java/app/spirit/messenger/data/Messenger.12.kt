/*
 * Processes one stored inbound envelope at a time and also answers protected-view callbacks by
 * delegating them to ProtectedApi inside work. process decodes the envelope, sends intro envelopes
 * to handleIntro, looks up the sending contact and decrypts through handleContactMessage. On a
 * crypto failure it may accept a session renewal. It then seals the record and any attachment,
 * stores them and removes the envelope from the inbox, often in one transaction, records
 * diagnostic counters, queues delivered receipts in pendingDelivered and reports protection status
 * for stored protected media.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.ReceivedEnvelope
import app.relay.storage.AttachmentRecord
import app.relay.storage.MessageDirection
import app.relay.storage.MessageRecord
import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.SecureDatabase
import app.relay.storage.StoredEnvelope
import app.spirit.identity.IdentityProtocolException
import app.spirit.identity.ProtectedBreachReason
import java.io.IOException

class Messenger(val store: SecureDatabase) : ProtectedV2Source, ProtectedSource {

    /**
     * Volatile because it may be set and read on different threads; when it is null, the renewal
     * path skips clearing the gallery setting.
     */
    @Volatile
    var gallery: PhoneGallery? = null

    /** Delivered receipts waiting to be sent, by contact id. */
    val pendingDelivered = LinkedHashMap<String, MutableList<String>>()

    /**
     * A save check passes permitsReopen = true, while the session checks below pass false, so only
     * saving tolerates a reopened view.
     */
    override suspend fun protectedV2SaveAllowed(version: String, viewId: String) = this.work {
        ProtectedApi.verifyView(this.store, version, viewId, permitsReopen = true)
    }

    override suspend fun protectedV2Progress(version: String, viewId: String, sequence: Int, atMs: Long, frontMs: Int) {
        val accepted = this.work {
            ProtectedApi.acknowledgeViewProgress(this.store, version, viewId, sequence, atMs, frontMs)
        }
        // The view is marked revealed only when ProtectedApi accepted this progress report.
        if (accepted) this.markRevealed(version, viewId)
    }

    override suspend fun protectedV2Session(version: String, viewId: String) = this.work {
        ProtectedApi.verifyView(this.store, version, viewId, permitsReopen = false)
    }

    override suspend fun protectedV2Breach(version: String, viewId: String, reason: ProtectedBreachReason) {
        OrderRules.protectedBreachDestructive(this, version, viewId, reason)
    }

    override suspend fun protectedBreach(version: String, messageId: String) {
        // The older breach callback carries no reason, so it always reports VIEWER_LIMIT_EXCEEDED.
        OrderRules.protectedBreachDestructive(this, version, messageId, ProtectedBreachReason.VIEWER_LIMIT_EXCEEDED)
    }

    /**
     * Unlike protectedV2Progress, markRevealed runs after markViewOpened whatever that call
     * returns.
     */
    override suspend fun protectedViewCounted(version: String, messageId: String, sequence: Int) { this.work {
        ProtectedApi.markViewOpened(this.store, version, messageId, sequence)
    }
        this.markRevealed(version, messageId) }

    override suspend fun protectedSession(version: String, messageId: String) = this.work { ProtectedApi.verifyView(this.store, version, messageId, permitsReopen = false) }

    suspend fun process(envelope: StoredEnvelope, now: Long) {
        diagCount(DeliveryCounter.Processed)
        val incoming = try {
            // Any decode exception completes the envelope with no record, so a malformed body is
            // dropped rather than retried.
            ReceivedEnvelope.fromWire(envelope.envelopeId, envelope.body)
        } catch (error: Exception) {
            diagFail(DeliveryCounter.DecodeFailed, error, now)
            store.completeEnvelope(envelope.envelopeId, null)
            return
        }
        // Intro envelopes skip the contact lookup entirely and are always completed afterwards.
        if (envelope.source == "intro") {
            handleIntro(incoming, now)
            store.completeEnvelope(envelope.envelopeId, null)
            return
        }
        val contact = store.contact(envelope.source)
        if (contact == null) {
            // A claimed source we have no contact for is an unknown sender,
            // not a decryption failure.
            diagCount(DeliveryCounter.UnknownSource)
            store.completeEnvelope(envelope.envelopeId, null)
            return
        }
        // These are vars so the callbacks given to handleContactMessage can fill in the media
        // grant and attachment while it runs.
        var record: MessageRecord? = null
        var attachment: AttachmentRecord? = null
        var mediaGrant: ProtectedMediaRecord? = null
        var sessionFailed = false
        // IOException is the only failure that returns without completing the envelope; every
        // other failure sets sessionFailed and falls through, so the envelope is still completed.
        try {
            record = handleContactMessage(contact, incoming, now, { mediaGrant = it }, { attachment = it })
        } catch (error: IOException) {
            // The envelope stays in the inbox to be processed again later.
            diagFail(DeliveryCounter.RetryLater, error, now)
            return
        } catch (error: CryptoFailure) {
            // Renewal is tried only when the envelope sets up a session and its claimed Curve25519
            // key equals the key stored for the contact.
            if (incoming.native_.isSessionSetup()
                && incoming.native_.claimedSenderCurve25519() == contact.identityCurve25519
            ) {
                try {
                    // The sender's claimed identity matches the contact: accept the
                    // new session instead of failing the message.
                    exchange().acceptRenewal(contact.contactId, contact.username,
                        contact.identityEd25519, contact.identityCurve25519, incoming)
                    // sessionFailed stays true even when renewal succeeds, so the stored note
                    // skips the Stored and Duplicate counters and the protection status report.
                    sessionFailed = true
                    diagCount(DeliveryCounter.Renewed)
                    store.saveSetting("caps_sent:" + contact.contactId, null)
                    // Forget that our capabilities and gallery key were sent to this contact.
                    this.gallery?.let { it.settings.saveSetting("gallery_sent:" + contact.contactId, null) }
                    record = note(now, contact.contactId,
                        "@${contact.username} secured this chat again on a new phone.")
                } catch (secondError: Exception) {
                    // The original decryption error is logged, not the renewal error.
                    diagFail(DeliveryCounter.DecryptFailed, error, now)
                    sessionFailed = true
                }
            } else {
                diagFail(DeliveryCounter.DecryptFailed, error, now)
                sessionFailed = true
            }
        } catch (error: IdentityProtocolException) {
            diagFail(DeliveryCounter.DecodeFailed, error, now)
            sessionFailed = true
        } catch (error: Exception) {
            // A non-crypto failure is counted separately from crypto failures.
            diagFail(DeliveryCounter.OtherFailed, error, now)
            sessionFailed = true
        }
        // Seal the message and its attachment before they are stored.
        val sealedRecord =
            record?.let { sealMessage(contact, spiritSealMessage(contact, it)) }
        val sealedAttachment =
            attachment?.let { sealAttachment(contact, spiritSealAttachment(contact, it)) }
        // A blocked contact or an absent record completes the envelope with a null record, so
        // nothing is stored.
        val completed = if (contact.blocked || sealedRecord == null) {
            store.completeEnvelope(envelope.envelopeId, null)
        } else if (sealedAttachment != null && mediaGrant != null) {
            val db = store.db
            db.beginTransaction()
            try {
                val inserted = store.insertMessage(sealedRecord)
                if (inserted) {
                    store.saveAttachment(sealedAttachment)
                    store.saveProtectedMedia(mediaGrant!!)
                }
                db.delete("inbox_envelope", "id = ?", arrayOf(envelope.envelopeId))
                db.setTransactionSuccessful()
                inserted
            } finally {
                db.endTransaction()
            }
        } else if (sealedAttachment != null) {
            val db = store.db
            db.beginTransaction()
            try {
                val inserted = store.insertMessage(sealedRecord)
                if (inserted) {
                    store.saveAttachment(sealedAttachment)
                }
                db.delete("inbox_envelope", "id = ?", arrayOf(envelope.envelopeId))
                db.setTransactionSuccessful()
                inserted
            } finally {
                db.endTransaction()
            }
        } else {
            // Without an attachment, completeEnvelope both stores the record and supplies the
            // completed flag.
            store.completeEnvelope(envelope.envelopeId, sealedRecord)
        }
        if (contact.blocked) {
            // Blocked: nothing is stored and no receipt is queued.
            diagCount(DeliveryCounter.Blocked)
        } else if (!sessionFailed) {
            when (record) {
                // A successful envelope that produced no record is counted as a control message.
                null -> diagCount(DeliveryCounter.Control)
                else -> when {
                    // completed is false when the insert was rejected, which is counted as a
                    // duplicate.
                    !completed -> diagCount(DeliveryCounter.Duplicate)
                    else -> {
                        diagCount(DeliveryCounter.Stored)
                        if (record.state != "NOTE") {
                            val periodId = record.periodId
                            // For example, a message with periodId "p2" arriving when livePeriods
                            // returns only "p1" is counted as LockedOnArrival; notes and messages
                            // without a period are never counted this way.
                            val live = livePeriods(now, contact.contactId)
                            if (periodId != null && periodId !in live) diagCount(DeliveryCounter.LockedOnArrival)
                        }
                        if (contact.locked) diagCount(DeliveryCounter.ChatLocked)
                    }
                }
            }
        }
        // Delivered receipts: only for incoming messages with a wire id from
        // contacts that are not blocked, and only when the setting allows it.
        if (!contact.blocked
            && record?.wireId != null
            && record.direction == MessageDirection.INCOMING
            && receiptSettingsNow().delivered
        ) {
            // Wire ids are grouped by contact id, and the LinkedHashMap keeps contacts in the
            // order they first queued a receipt.
            pendingDelivered.getOrPut(contact.contactId) { mutableListOf() }.add(record.wireId!!)
        }
        // Only for a newly stored message that carried protected media.
        if (!contact.blocked
            && !sessionFailed
            && completed
            && mediaGrant != null
            && record?.wireId != null
        ) protectionStatusOnReceipt(contact, record!!.wireId!!, mediaGrant!!)
    }

    /**
     * The stored identity is read inside work like the protected callbacks above.
     */
    suspend fun profile() = work { store.requiredIdentity() }
}
