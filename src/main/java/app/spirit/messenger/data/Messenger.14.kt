/*
 * Builds and hands off outgoing messages, seals attachment and message fields for locked contacts,
 * moves gallery and spirit-mode items into the vault, retries deferred contact verification, sends
 * batched delivered receipts, and gates protected media. Sending encrypts first and submits
 * second. Control messages are also queued in the store and tracked in inFlight before submission.
 * The pendingDelivered map collects message ids per contact until sendDeliveredReceipts drains it.
 */
package app.spirit.messenger.data

import app.relay.crypto.EncryptedEnvelope
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.ContactRequestRecord
import app.relay.storage.MessageRecord
import app.relay.storage.OutboxEntry
import app.relay.storage.OutgoingState
import app.relay.storage.PinGuard
import app.relay.storage.RequestState
import app.relay.storage.SecureDatabase
import app.spirit.identity.ContactMessage
import app.spirit.identity.ContactRejectedException
import app.spirit.identity.IntroMailbox
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.identity.ReceiptKind
import app.spirit.identity.Usernames
import app.spirit.identity.VerificationDeferredException
import kotlin.collections.seal
import kotlin.io.run
import okhttp3.Dispatcher
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The application's face: sending, sealing, receipts and protected media.
 */
class Messenger(
    val store: SecureDatabase,
    val engine: VodozemacEncryptionEngine,
    val clock: () -> Long = System::currentTimeMillis,
    val chatLock: PinGuard? = null,
    val spiritStore: SecureDatabase? = null,
    val spiritAccess: KeyringSpiritModeAccess? = null,
    @Volatile var gallery: PhoneGallery? = null,
) : ProtectedV2Source, ProtectedSource {

    /**
     * Envelopes keyed by envelope id; sendControl adds each control envelope here after queueing
     * it and before submitting it.
     */
    val inFlight = ConcurrentHashMap<String, EncryptedEnvelope>()

    /**
     * Message ids owed a delivered receipt, grouped by contact id in insertion order;
     * sendDeliveredReceipts empties it in one pass.
     */
    val pendingDelivered = LinkedHashMap<String, MutableList<String>>()

    // ── sending ──────────────────────────────────────────────────────────

    /** Send one message: encrypt it, then hand it to the service. */
    suspend fun send(contactId: String, text: String, replyTo: String) {
        // Checked before anything is touched.
        SendGate.check()

        // The envelope is built in its own step, so if encryption throws, submission never runs.
        val envelope = work { sendEnvelope(contactId, text, replyTo) }
        work { submit(contactId, envelope) }
    }

    /** Encrypts a control message, queues it and hands it to the service. */
    internal suspend fun sendControl(contact: ContactIdentity, message: ContactMessage) {
        // The payload is encoded once and used for both the encryption and the queued outbox
        // entry.
        val payload = message.encode()
        val envelope = encryptPayload(contact, payload)
        // The entry is stored as ENCRYPTED before submission, so it already exists in the outbox
        // if submit fails.
        store.enqueueControl(
            OutboxEntry(
                envelope.id,
                "",
                contact.contactId,
                envelope.body,
                OutgoingState.ENCRYPTED,
                clock(),
                payload,
            ),
        )
        inFlight[envelope.id] = envelope
        // The quiet flag comes from the message itself, so receipts and other quiet control
        // messages are submitted the same way.
        submit(contact.contactId, envelope, QuietMessages.isQuiet(message))
    }

    // ── sealing ──────────────────────────────────────────────────────────

    /** Seals the attachment's fields under the chat lock key when the contact is locked. */
    fun sealAttachment(identity: ContactIdentity, record: AttachmentRecord): AttachmentRecord {
        // Unlocked contacts and already-sealed records pass through unchanged, so a record is
        // never sealed twice.
        if (!identity.locked || record.sealed != null) return record
        // Without a chat lock or its public key, the record is returned unsealed.
        val publicKey = chatLock?.publicKey() ?: return record
        // Seven fields are joined by newlines. The name is base64-encoded so a newline in it
        // cannot shift the later fields. A null name or thumbnail becomes an empty string. For
        // example, width 640, height 480 and duration 0 appear as "640\n480\n0".
        val fields = listOf(
            record.key,
            record.name?.let { b64(it.toByteArray(Charsets.UTF_8)) } ?: "",
            record.mime,
            record.width.toString(),
            record.height.toString(),
            record.durationMs.toString(),
            record.thumbnail ?: "",
        ).joinToString("\n")
        // The associated data from lockAad ties the sealed bytes to this identity and record.
        val aad = lockAad(identity, record)
        // All readable fields are blanked or zeroed, so only the sealed blob carries them; the
        // "attachment" label differs from the "message" label used for text.
        return record.copy(
            key = "",
            name = null,
            mime = "",
            width = 0,
            height = 0,
            durationMs = 0L,
            thumbnail = null,
            sealed = b64(seal(publicKey, "attachment", aad, fields.toByteArray(Charsets.UTF_8))),
        )
    }

    /** Seals the message text under the chat lock key when the contact is locked. Notes stay as they are. */
    fun sealMessage(identity: ContactIdentity, record: MessageRecord): MessageRecord {
        if (identity.locked) {
            val text = record.text
            // Empty text and records in the NOTE state stay plain even for locked contacts.
            if (record.sealed == null && text.isNotEmpty() && record.state != "NOTE") {
                // A missing public key leaves the text readable rather than failing.
                val publicKey = chatLock?.publicKey()
                if (publicKey != null) {
                    val aad = lockAad(identity, record)
                    return record.copy(
                        text = "",
                        sealed = b64(seal(publicKey, "message", aad, text.toByteArray(Charsets.UTF_8))),
                    )
                }
            }
        }
        return record
    }

    /**
     * Moves gallery and spirit-mode items into the vault and returns the combined count.
     * A failing step counts as zero.
     */
    fun runVaultMigration(): Int {
        // The gallery step runs first; a null gallery or a thrown error counts as 0.
        val fromGallery = runCatching { gallery?.migrateToVault() ?: 0 }.getOrDefault(0)
        // The spirit step needs a store, access and a vault key; if any is missing, only the
        // gallery count is returned.
        val spiritStore = spiritStore ?: return fromGallery
        val access = spiritAccess ?: return fromGallery
        val key = access.vaultPublicKey() ?: return fromGallery
        val fromSpirit = runCatching { run(spiritStore) { db -> access.migrateToVault(db, key) } }.getOrDefault(0)
        // For example, 3 from the gallery and a failed spirit step give 0 + 3 = 3.
        return fromSpirit + fromGallery
    }

    // ── receiving ────────────────────────────────────────────────────────

    /** Retries verification of a contact request that was deferred. */
    suspend fun retryDeferred(record: ContactRequestRecord) {
        val request = exchange()
        val incoming = try {
            val session = engine.existingSession(record.sessionId)
            // A missing claimed key, reply mailbox id or reply write value returns early and
            // leaves the record unchanged; the username is normalised first.
            Dispatcher(
                record.sessionId,
                record.claimedKey ?: return,
                ContactMessage.Request(
                    Usernames.normalise(record.username),
                    IntroMailbox(record.replyMailboxId ?: return, record.replyWrite ?: return),
                    record.directoryInvite,
                ),
                session,
            )
        } catch (e: Exception) {
            // If the session cannot be loaded or the request cannot be built, the record stays as
            // it was.
            return
        }
        try {
            request.verify(incoming).let { verified ->
                if (isBlocked(verified.ed25519, record.username)) {
                    store.deleteRequest(record.requestId)
                } else {
                    // Keep the keys the peer proved during verification.
                    store.saveRequest(record.copy(
                        state = RequestState.VERIFIED,
                        proofEd25519 = verified.ed25519, proofCurve25519 = verified.curve25519,
                    ))
                }
            }
        } catch (e: ContactRejectedException) {
            // The rejection reason is stored by name so the record explains why it failed.
            store.saveRequest(record.copy(state = RequestState.REJECTED, rejectReason = e.reason.name))
        } catch (e: VerificationDeferredException) {
            // Leave it deferred.
        }
    }

    // ── receipts ─────────────────────────────────────────────────────────

    /**
     * Send what is owed, each batch as its own control message so one bad
     * batch cannot take the rest with it.
     */
    suspend fun sendDeliveredReceipts() {
        if (pendingDelivered.isEmpty()) return
        // The map is copied and cleared before any checks, so these ids are dropped even when
        // receipts are off or sending fails.
        val taken = pendingDelivered.toMap()
        pendingDelivered.clear()
        if (!receiptSettingsNow().delivered) return
        for ((contactId, ids) in taken) {
            val contact = store.contact(contactId) ?: continue
            // Receipts go only to established, unblocked contacts; others are skipped silently.
            if (!contact.established || contact.blocked) continue
            // For example, 250 ids are sent as batches of 100, 100 and 50.
            for (batch in ids.chunked(100)) {
                try {
                    sendControl(contact, ContactMessage.Receipt(ReceiptKind.Delivered, batch))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the loop stops when the coroutine is cancelled,
                    // unlike other errors, which skip only one batch.
                    throw e
                } catch (e: Exception) {
                    // Skip this batch; the rest still go.
                }
            }
        }
    }

    // ── protected media ──────────────────────────────────────────────────

    /** Decrypt a protected attachment for saving. */
    override suspend fun saveProtected(contactId: String, attachmentId: String) =
        work { recordSave(contactId, attachmentId) }.let { decryptAttachment(contactId, attachmentId) }

    /** Send a photo or video as protected media. */
    override suspend fun sendProtectedMedia(contactId: String, draft: AttachmentDraft, policy: ProtectedMediaPolicy) {
        // Only version 2 policies are accepted; anything else raises a user-facing error.
        if (policy.version != 2) userError("This protected media needs the newer rules.")
        if (draft.type != AttachmentType.Photo && draft.type != AttachmentType.Video) {
            userError("Only photos and videos can be sent protected.")
        }
        // The draft is dismissed before preparation and sending begin.
        work { dismissDraft(contactId) }
        prepareAndSend(contactId, draft, null, policy)
    }
}
