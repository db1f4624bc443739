/*
 * Resends outbox entries the relay has not accepted yet and drains queued attachment removals.
 * flushOutbox reads outbox rows from SecureDatabase and reuses an envelope from inFlight when one
 * is held. Otherwise it encrypts again, from the stored payload or the message text, rewrites the
 * row in one transaction, caches the envelope in inFlight and submits it. flushUploadDeletes
 * empties pendingUploadDeletes on the IO dispatcher, and protectedChanges exposes the version
 * flow.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import android.content.Context
import app.relay.crypto.EncryptedEnvelope
import app.relay.network.AttachmentClient
import app.relay.storage.OutgoingState
import app.relay.storage.SecureDatabase
import app.spirit.identity.ContactMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class Messenger(
    private val context: Context,
    private val attachmentService: AttachmentClient?,
) : ProtectedV2Source, ProtectedSource {
    private val store = SecureDatabase(context)
    private val io = Dispatchers.IO

    private val version = MutableStateFlow(0L)
    /**
     * Envelopes keyed by envelope id, so a later flush can resubmit the same ciphertext instead of
     * encrypting again.
     */
    internal val inFlight = ConcurrentHashMap<String, EncryptedEnvelope>()

    /**
     * Queued upload removals as (blob id, delete token) pairs, held in memory
     * only.
     */
    private val pendingUploadDeletes = ConcurrentLinkedQueue<Pair<String, String>>()

    /**
     * Resubmits every outbox entry the relay has not accepted yet. Entries
     * whose envelope is no longer held in memory are encrypted again, and the
     * new ciphertext is stored before it is submitted.
     */
    @Throws(IOException::class)
    suspend fun flushOutbox(now: Long) {
        val pending = store.outbox()
        for (entry in pending) {
            if (entry.state == OutgoingState.ACCEPTED_BY_RELAY) continue
            val contactId = entry.contactId
            val payload = entry.payload
            // A payload that fails to decode passes null to isQuiet rather than aborting the
            // flush; rows without a payload are never quiet.
            val quiet =
                payload != null &&
                    QuietMessages.isQuiet(runCatching { ContactMessage.decode(payload) }.getOrNull())
            val retained = inFlight[entry.envelopeId]
            if (retained != null) {
                submit(contactId, retained, quiet)
                continue
            }
            // Rows whose contact is gone are skipped and stay in the outbox unchanged.
            val contact = store.contact(contactId) ?: continue
            val envelope =
                try {
                    if (payload == null) {
                        val message =
                            store.messages(contactId).firstOrNull { it.messageId == entry.messageId }
                                ?: continue
                        val text = message.text ?: continue
                        encryptText(contact, text)
                    } else {
                        encryptPayload(contact, payload)
                    }
                } catch (e: Exception) {
                    // An encryption failure skips only this entry; its old row remains, so the
                    // next flush tries again.
                    continue
                }
            val db = store.db
            // Deleting the old row and inserting the new one in one transaction means a failure
            // leaves the previous row in place rather than losing the entry. The new row is keyed
            // by the new envelope id.
            db.beginTransaction()
            try {
                db.delete("outbox", "envelope_id = ?", arrayOf(entry.envelopeId))
                db.insertOrThrow(
                    "outbox",
                    null,
                    ContentValues().apply {
                        put("envelope_id", envelope.id)
                        put("message_id", entry.messageId)
                        put("contact_id", contactId)
                        put("body", envelope.body)
                        put("state", "ENCRYPTED")
                        put("created_at", now)
                        put("payload", payload)
                    },
                )
                db.update("message", ContentValues().apply { put("state", "ENCRYPTED") }, "id = ?", arrayOf(entry.messageId))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The envelope is cached only after the commit, so inFlight never holds an envelope
            // without a stored row.
            inFlight[envelope.id] = envelope
            submit(contactId, envelope, quiet)
        }
    }

    /**
     * Drains queued upload removals against the attachment client, one
     * request per entry. A failed request drops its entry. Without a client
     * the queue is cleared.
     */
    suspend fun flushUploadDeletes() {
        val service = attachmentService
        if (service == null) {
            pendingUploadDeletes.clear()
            return
        }
        while (true) {
            // poll returns null once the queue is empty, which ends the loop. Entries queued
            // during the drain are also taken.
            val (blobId, token) = pendingUploadDeletes.poll() ?: return
            // A failed request is caught here, so that entry is dropped and the loop goes on to
            // the next.
            runCatching {
                withContext(io) {
                    deleteUpload(service, blobId, token)
                }
            }
        }
    }

    override val protectedChanges: Flow<Long>
        get() = version
}
