/*
 * Manages a messenger's encrypted message flow: it pulls ciphertext envelopes from a relay
 * mailbox, stores them and then acknowledges them, and it accepts envelopes that arrive live. It
 * renews missing encryption sessions and runs outbound contact introductions found through the
 * directory. It also tracks viewing and receipt status for protected media. Settings are read from
 * and written to the same store: receipt preferences, capability flags and the queue of pending
 * backup deletes. Failures are counted in diagDelta and held until they are reported.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.OrderSession
import app.relay.crypto.ReceivedEnvelope
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.InboundMailbox
import app.relay.storage.ContactIdentity
import app.relay.storage.ContactRequestRecord
import app.relay.storage.MessageKind
import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.RequestDirection
import app.relay.storage.RequestState
import app.relay.storage.SecureDatabase
import app.relay.storage.VerificationState
import app.spirit.identity.ContactMessage
import app.spirit.identity.DirectoryEntry
import app.spirit.identity.IdentityClient
import java.util.concurrent.CancellationException

/**
 * Timestamps and ids come only from the injected clock and newId, so callers decide both.
 */
class Messenger(
    val store: SecureDatabase,
    val engine: VodozemacEncryptionEngine,
    val relay: OrderSession,
    val directory: IdentityClient,
    val clock: () -> Long,
    val newId: () -> String,
    val spiritStore: SecureDatabase?,
) : ProtectedV2Source, ProtectedSource {

    /** Delivery statistics gathered since they were last reported. */
    val diagDelta = HashMap<DeliveryCounter, Long>()

    /**
     * End a protected view and delete the downloaded copy of the removed
     * attachment, if there is one.
     */
    override suspend fun protectedViewEnded(
        messageId: String,
        incomingContactId: String?,
        outgoing: Boolean,
        evidence: Boolean,
    ) {
        // When work yields null, nothing was removed and no downloaded copy is deleted.
        val removed = work {
            removedRecord(incomingContactId, outgoing, evidence, messageId)
        } ?: return
        deleteDownloadedCopy(removed)
    }

    /**
     * Record that a protected item is being shown.
     */
    override suspend fun protectedVisible(messageId: String, contactId: String?, nowEpochMillis: Long) {
        work {
            visibleUpdate(contactId, nowEpochMillis, messageId)
        }
    }

    /**
     * On receipt of a protected item, report its status to the sender when
     * delivery receipts allow it.
     */
    suspend fun protectionStatusOnReceipt(
        contact: ContactIdentity,
        messageId: String,
        media: ProtectedMediaRecord,
    ) {
        if (spiritStore == null) return
        val spirit = store
        // Continues only when the third colon-separated field of the spirit_own_caps setting is
        // exactly "1". A missing setting or a shorter value stops here.
        if (spirit.setting("spirit_own_caps")?.split(":")?.getOrNull(2) != "1") return
        val current = spirit.protectedMedia(media.messageId) ?: return
        // Not the sender's media, and only once.
        if (current.outgoing || !receiptSettingsNow().delivered) return
        if (current.statusSent || !contact.established || contact.blocked) return
        // The status time is saved before sending and statusFailed is cleared, so a send that
        // fails afterwards still leaves statusAt set.
        spirit.saveProtectedMedia(
            current.copy(
                statusAt = clock(),
                statusFailed = false,
            ),
        )
        try {
            sendControl(
                contact,
                ContactMessage.ProtectedMediaStatus(messageId = newId(), target = messageId),
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so that the broader Exception catch below cannot
            // swallow it.
            throw e
        } catch (e: Exception) {
            // Best effort; a failed send is not retried here.
            return
        }
    }

    suspend fun pull(
        contactId: String,
        mailbox: InboundMailbox,
        nowEpochMillis: Long,
    ) {
        // A failed pull is recorded under PullFailed and nothing is stored or acknowledged.
        val incoming = try {
            relay.pull(mailbox)
        } catch (error: Exception) {
            diagFail(DeliveryCounter.PullFailed, error, nowEpochMillis)
            return
        }
        if (incoming.isEmpty()) return
        // The Pulled count adds up until it is reported. For example, pulls of 2 and then 3
        // envelopes leave 5.
        val pulled = diagDelta[DeliveryCounter.Pulled]
        diagDelta[DeliveryCounter.Pulled] = (pulled ?: 0L) + incoming.size

        // Every envelope is persisted before the relay is acknowledged, so nothing acknowledged
        // can be missing from the store.
        incoming.forEach { envelope ->
            store.storeIncoming(
                incomingContactId = contactId,
                wireEnvelopeId = envelope.native.id(),
                ciphertext = envelope.native.body(),
                nowEpochMillis = nowEpochMillis,
            )
        }
        // The ids are taken in the same order as the pulled envelopes. The same list is used both
        // for the relay acknowledgement and for the local marking.
        val acknowledged = incoming.map { it.native.id() }
        try {
            relay.ack(mailbox, acknowledged)
        } catch (error: Exception) {
            // Already stored.
            return
        }
        try {
            // Local rows are marked as acknowledged only after the relay accepts the
            // acknowledgement. If either step fails, the stored envelopes stay in place but are
            // left unmarked.
            store.markAcked(acknowledged)
        } catch (error: Exception) {
            // Already stored.
            return
        }
    }

    /**
     * Queue a backup object for deletion.
     */
    fun queueBackupDelete(reference: String) {
        // The existing queue is read, the reference is appended, duplicates are dropped and the
        // result is joined with newlines. For example, a pending list of a and b plus a is saved
        // as "a\nb".
        val pending = pendingBackupDeletes()
        store.saveSetting(
            "backup_pending_deletes",
            (pending + reference).distinct().joinToString("\n"),
        )
    }

    /**
     * Resolve the `wireId` of a quoted message, refusing a target that has
     * already been deleted.
     */
    fun quotedWireId(contactId: String?, targetMessageId: String): String? =
        store.messages(contactId).firstOrNull { it.messageId == targetMessageId }
            ?.takeUnless { it.kind == MessageKind.DELETED }
            ?.wireId

    /**
     * Delivered receipts default to on: any value other than "0", including an unset one, gives
     * true. Read receipts default to off: only "1" turns them on.
     */
    fun receiptSettingsNow(): ReceiptSettings {
        return ReceiptSettings(
            delivered = store.setting("receipts.delivered") != "0",
            read = store.setting("receipts.read") == "1",
        )
    }

    /**
     * Handle one envelope received live and report whether it was accepted.
     * On acceptance, pending upload deletes are flushed.
     */
    suspend fun receiveLive(
        contactId: String,
        envelope: ReceivedEnvelope,
    ): Boolean {
        // Pending upload deletes are flushed only after an envelope is accepted. A rejected
        // envelope leaves them queued.
        val accepted = work {
            receiveOne(envelope, contactId)
        }
        if (accepted) {
            flushUploadDeletes()
        }
        return accepted
    }

    /**
     * Renew the session of each contact whose session the engine cannot find.
     */
    suspend fun renewMissingSessions(nowEpochMillis: Long) {
        // A contact is skipped when it has no outbound mailbox, no fallback key or no fallback
        // signature, because renewal needs all three.
        store.contacts().forEach { contact ->
            val mailbox = outbound(contact) ?: return@forEach
            val fallbackKey = contact.fallbackKey ?: return@forEach
            val fallbackSignature = contact.fallbackSignature ?: return@forEach
            try {
                // If the engine finds a session, the contact is left alone. Only a CryptoFailure
                // leads to renewal.
                engine.existingSession(contact.contactId)
                return@forEach
            } catch (error: CryptoFailure) {
                // No usable session: renew it below.
            }
            try {
                exchange().renew(
                    contact.contactId,
                    contact.identityEd25519,
                    contact.identityCurve25519,
                    mailbox,
                    fallbackKey,
                    fallbackSignature,
                )
                // The note envelope is written only after renew returns. A contact whose renewal
                // fails gets no note.
                store.completeEnvelope(
                    newId(),
                    note(nowEpochMillis, contact.contactId, "Secured again on this phone."),
                )
            } catch (error: CancellationException) {
                // Cancellation stops the whole loop instead of being treated as a failure for one
                // contact.
                throw error
            } catch (error: Exception) {
                // Skip this contact; the others are still tried.
            }
        }
    }

    /**
     * Run the outbound introduction for a username found in the directory.
     */
    suspend fun requestContactFrom(entry: DirectoryEntry, verified: Boolean) {
        // me() is called outside the try, so a failure there is not wrapped as a network message.
        val myAccount = me()
        try {
            // Only an account that is not discoverable sends an invite.
            val invite = if (myAccount.discoverable) null
            else directory.createInvite(myAccount.username, 7)
            val contact = exchange().requestContact(entry, invite)
            // The fingerprint is derived from the directory entry's two public keys and stored
            // with the new contact row.
            val fingerprint = engine.contactIdentity(entry.ed25519, entry.curve25519).fingerprint
            // Replace any earlier contact row for this username.
            store.contactByUsername(entry.username)?.let { store.deleteContact(it.contactId) }
            // The peer id and the read and admin tokens are taken from the inbound mailbox
            // returned by the exchange.
            store.saveContact(
                ContactIdentity(
                    contactId = contact.localId,
                    maskedName = entry.username,
                    identityEd25519 = entry.ed25519,
                    identityCurve25519 = entry.curve25519,
                    fingerprint = fingerprint,
                    verification = if (verified) VerificationState.VERIFIED else VerificationState.UNVERIFIED,
                    peerId = contact.inbound.id.value,
                    peerReadToken = contact.inbound.read.token,
                    peerAdminToken = contact.inbound.admin.token,
                ),
            )
            // The backup is marked out of date once the contact row has changed.
            backupOutOfDate()
            // The outgoing request starts in AWAITING_REPLY and is linked to the new local contact
            // id.
            store.saveRequest(
                ContactRequestRecord(
                    requestId = newId(),
                    direction = RequestDirection.OUTGOING,
                    remoteUsername = entry.username,
                    state = RequestState.AWAITING_REPLY,
                    localContactId = contact.localId,
                    createdAt = clock(),
                    remoteEd25519 = entry.ed25519,
                    remoteCurve25519 = entry.curve25519,
                ),
            )
            changed()
        } catch (error: UserFacingException) {
            // A UserFacingException passes through unchanged. Any other failure is wrapped so that
            // callers only ever see UserFacingException.
            throw error
        } catch (error: Exception) {
            throw UserFacingException(networkMessage(error), null)
        }
    }

}
