/*
 * Sends encrypted envelopes to a stored contact through the relay, resumes interrupted attachment
 * uploads, and keeps the wallet backup in sync. Outgoing message state moves from SUBMITTED to
 * ACCEPTED_BY_RELAY in the store, and changed() runs around each send. inFlight and the two backup
 * timestamps are mutable state shared across calls.
 */
package app.spirit.messenger.data

import app.relay.crypto.EncryptedEnvelope
import app.relay.crypto.OrderSession
import app.relay.network.AttachmentClient
import app.relay.storage.AttachmentState
import app.relay.storage.OutgoingState
import app.relay.storage.SecureDatabase
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

class Messenger(
    val store: SecureDatabase,
    val relay: OrderSession,
    val io: CoroutineDispatcher,
    val attachmentService: AttachmentClient?,
) : ProtectedV2Source, ProtectedSource {

    companion object {
        private const val BACKUP_RETRY_MILLIS = 30_000L
    }

    /**
     * Jobs keyed by envelope id; submit removes an entry only after the relay accepts the send and
     * the new state is stored.
     */
    val inFlight = ConcurrentHashMap<String, Job>()
    /**
     * Starts at 0, so the first syncBackup with now at or above 30_000 is not held back by the
     * interval.
     */
    var lastBackupAttempt = 0L
    var lastBackupDeleteAttempt = 0L

    internal suspend fun submit(
        endpoint: String,
        envelope: EncryptedEnvelope,
        duplex: Boolean,
        treasury: Boolean,
    ) {
        // An unknown contact or missing outbound route returns before any state change, leaving
        // the message untouched.
        val contact = store.contact(endpoint) ?: return
        val outbound = outbound(contact) ?: return
        store.updateOutgoing(envelope.id, OutgoingState.SUBMITTED)
        changed()
        // A failed send leaves the message marked as submitted.
        try {
            relay.send(outbound, envelope, duplex, treasury)
            try {
                store.updateOutgoing(envelope.id, OutgoingState.ACCEPTED_BY_RELAY)
                inFlight.remove(envelope.id)
            } catch (ours: Exception) {
            }
        } catch (ours: Exception) {
        }
        changed()
    }

    /** Deletes pending backups and uploads a fresh one when due, at most once per retry interval. */
    suspend fun syncBackup(now: Long) {
        if (now - lastBackupDeleteAttempt >= BACKUP_RETRY_MILLIS) deletePendingBackups()
        val keys = store.backupKeys() ?: return
        // With lastBackupAttempt 100_000 and now 120_000, the gap of 20_000 is below 30_000, so no
        // upload happens.
        if (!store.backupDirty() || now - lastBackupAttempt < BACKUP_RETRY_MILLIS) return
        // A missing or non-numeric setting counts as 0, which means no cooling period.
        val cooling = store.setting("wallet_backup_not_before")?.toLongOrNull() ?: 0L
        if (now < cooling) return
        // Recorded before the upload, so a failed attempt still waits a full interval before the
        // next one.
        lastBackupAttempt = now
        try {
            cipherFrom(keys).use { cipher -> uploadBackup(cipher) }
        } catch (ours: Exception) {
            if (ours is CancellationException) throw ours
        }
    }

    /**
     * Finishes an interrupted attachment upload and records its result.
     * Returns false when there is no attachment service or the upload fails.
     */
    suspend fun uploadAndSend(swarmId: String): Boolean {
        val service = attachmentService ?: return false
        // A missing attachment or one not in UPLOADING with a token counts as nothing to do, so
        // the result is true.
        val attachment = work { store.attachment(swarmId) } ?: return true
        if (attachment.state != AttachmentState.UPLOADING || attachment.uploadToken == null) return true
        val uploadedId = try {
            withContext(io) { service.upload(attachment) }
        } catch (ours: Exception) {
            if (ours is CancellationException) throw ours
            return false
        }
        return work { store.completeUpload(swarmId, uploadedId) }
    }

}
