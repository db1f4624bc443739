/*
 * Ties local storage, the encryption engine, the relay and identity clients together for one
 * account. Text is encoded as UTF-8, encrypted on the contact's existing session, and wiped
 * afterwards. Backup cleanup reads newline-separated records from a setting and never deletes the
 * copy whose locator matches the current backup keys; only records whose delete failed are written
 * back. Attachment downloads go through a ".part" file, and the service is told only after the
 * local store and chat refresh both succeed. Diagnostic fields build up in memory and are written
 * to one setting by flushDiagnostics, which then clears them.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.EncryptedEnvelope
import app.relay.crypto.OrderSession
import app.relay.crypto.PlainMessage
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.AttachmentClient
import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.SecureDatabase
import app.spirit.identity.BackupClient
import app.spirit.identity.Contact
import app.spirit.identity.ContactMessage.Text
import app.spirit.identity.IdentityClient
import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.Request

class Messenger(
    private val store: SecureDatabase,
    private val engine: VodozemacEncryptionEngine,
    private val relay: OrderSession,
    private val directory: IdentityClient,
    private val clock: () -> Long,
    private val io: CoroutineDispatcher,
    private val newId: () -> String,
    private val backups: BackupClient?,
    private val attachmentDir: File,
    private val attachmentService: AttachmentClient?,
) : ProtectedV2Source, ProtectedSource {
    /**
     * Zero means no sync has been recorded; flushDiagnostics writes it only when it is positive,
     * and it is never cleared there, so it is rewritten on each flush.
     */
    private var lastSyncAt = 0L
    /**
     * Set only when at least one usable pending record exists, just before the deletes run.
     */
    private var lastBackupDeleteAttempt = 0L
    // Last failure is folded to a coarse code; never log key material or user text.
    private var diagErrorCode: String? = null
    private var diagErrorAt = 0L
    /**
     * Holds counter increments not yet written; flushDiagnostics adds each entry to the stored
     * count and then empties the map.
     */
    private val diagDelta = HashMap<DeliveryCounter, Long>()

    suspend fun deletePendingBackups() {
        // Each pending entry is an old backup record; deleting its copy needs only
        // that record's locator and write secret.
        val backups = backups ?: return
        val pending = pendingBackupDeletes()
        if (pending.isEmpty()) return

        // Null when no backup keys are stored or they cannot be read; then only unreadable pending
        // records are dropped below.
        val retained = store.backupKeys()?.let { created ->
            runCatching { cipherFrom(created).use { it.key.locator() } }.getOrNull()
        }
        val safe = pending.mapNotNull { document ->
            // Records that cannot be read, or that point at the current backup,
            // are dropped so cleanup never deletes the current copy.
            val locator = runCatching {
                cipherFrom(document).use { it.key.locator() }
            }.getOrNull()
            if (locator == null || locator == retained) return@mapNotNull null
            document
        }
        // The setting is rewritten early only if something was dropped, so a run that fails later
        // has no bad records left. For example, three pending records with one unreadable leave
        // two stored. An empty list is saved as null.
        if (safe.size != pending.size) {
            store.saveSetting(
                "backup_pending_deletes",
                safe.ifEmpty { null }?.joinToString("\n"),
            )
        }
        if (safe.isEmpty()) return
        lastBackupDeleteAttempt = clock().toLong()

        // filterNot keeps the records whose lambda returned false, so remaining holds exactly the
        // failed deletes.
        val remaining = safe.filterNot { document ->
            try {
                // The old key is rebuilt from its stored record and the cipher is
                // closed on every path.
                cipherFrom(document).use { old ->
                    backups.delete(old.key.locator(), old.key.writeSecret())
                }
                true
            } catch (exc: CancellationException) {
                // Cancellation is rethrown rather than treated as a failed delete.
                throw exc
            } catch (exc: Exception) {
                false
            }
        }
        // Only the records whose delete failed stay pending.
        store.saveSetting(
            "backup_pending_deletes",
            remaining.ifEmpty { null }?.joinToString("\n"),
        )
    }

    suspend fun deleteUpload(record: AttachmentRecord?) {
        val uploadToken = record?.uploadToken
        val service = attachmentService
        // Returns without doing anything if there is no service, no record or no upload token.
        if (service == null || record == null || uploadToken == null) return
        // Failures are ignored so that removing the upload never makes the local
        // action fail.
        if (record.blob.length() > 0) {
            runCatching {
                withContext(io) {
                    refreshUpload(service, record, uploadToken)
                }
            }
        }
    }

    /**
     * Example: an exception whose class has no simple name, or whose name fails
     * DeliveryDiagnostics.CODE, is recorded as "Error". A CryptoFailure uses its reason name
     * instead.
     */
    fun diagFail(c: DeliveryCounter, e: Exception, at: Long) {
        diagCount(c)
        // Codes only — never log or persist key material, plaintext, or peer ids.
        diagErrorCode =
            ((e as? CryptoFailure)?.reason?.name ?: e::class.simpleName ?: "Error")
                .takeIf { DeliveryDiagnostics.CODE.matches(it) } ?: "Error"
        diagErrorAt = at
    }

    // Downloads into a ".part" file, records the result, and removes the blob from
    // the service once the attachment has been stored.
    suspend fun download(record: AttachmentRecord) {
        val service = attachmentService ?: return
        val partial = File(attachmentDir, "${record.attachmentId}.part")
        val failed = withContext(io) { downloadState(service, record, partial) }
        val stored = work { storeDownload(record, failed, partial) }
        // When storing fails, the partial file is removed so no ".part" file is left behind.
        if (!stored) partial.delete()
        val refresh = work { chatsAfterDownload() }
        // The service is contacted only when the attachment was stored and the chats were
        // refreshed.
        if (!stored || !refresh) return
        // Failures here are ignored; the attachment itself is already stored.
        runCatching { withContext(io) { finishDownload(service, record) } }
    }

    // Encrypts the UTF-8 bytes of a raw payload for the contact's existing session
    // and wipes the plaintext copy afterwards.
    internal suspend fun encryptPayload(
        identity: ContactIdentity,
        plaintext: String,
    ): EncryptedEnvelope {
        val message = PlainMessage(plaintext.toByteArray(Charsets.UTF_8))
        return try {
            engine.encrypt(engine.existingSession(identity.contactId), message)
        } finally {
            message.wipe()
        }
    }

    suspend fun encryptText(
        identity: ContactIdentity,
        text: String,
    ): EncryptedEnvelope {
        // Unlike encryptPayload, the text is first wrapped as a Text message and encoded, and the
        // encoded string is what gets encrypted.
        val plaintext = Text(text).encode()
        val message = PlainMessage(plaintext.toByteArray(Charsets.UTF_8))
        return try {
            engine.encrypt(engine.existingSession(identity.contactId), message)
        } finally {
            // The plaintext copy is wiped even when encryption fails.
            message.wipe()
        }
    }

    /**
     * Built from the local username plus the shared engine, relay, directory and id generator.
     */
    fun exchange(): Request = Request(
        me().username,
        engine,
        relay,
        directory,
        newId,
    )

    /**
     * Takes the contact's current session together with its inbound and outbound values when
     * called.
     */
    fun exchangeContact(identity: ContactIdentity): Contact = Contact(
        identity.contactId,
        identity.username,
        identity.identityEd25519,
        identity.identityCurve25519,
        engine.existingSession(identity.contactId),
        inbound(identity),
        outbound(identity),
    )

    // Folds the per-session deltas into the persisted counters and rewrites the
    // single diagnostic setting.
    fun flushDiagnostics() {
        // Nothing new to record, so the stored setting stays untouched.
        if (diagDelta.isEmpty() && diagErrorCode == null && lastSyncAt == 0L) return
        val existing = OrderRules.decode(store.setting("delivery_diag"))
        val counts = existing.first
        // The error code already stored is kept unless a newer failure replaces it below.
        var recovered = existing.second
        for ((counter, n) in diagDelta) {
            // Example: stored 4 and delta 3 give 7.
            counts[counter.name] = (counts[counter.name] ?: 0L) + n
        }
        if (lastSyncAt > 0L) counts["lastSyncAt"] = lastSyncAt
        if (diagErrorCode != null) {
            counts["lastErrorAt"] = diagErrorAt
            recovered = diagErrorCode
        }
        // Keys are sorted and written as key=value joined by ";", with lastErrorCode always last,
        // for example "a=7;lastSyncAt=100;lastErrorCode=Timeout".
        val line = (
            counts.entries.sortedBy { it.key }.map { "${it.key}=${it.value}" } +
                listOfNotNull(recovered?.let { "lastErrorCode=$it" })
            ).joinToString(";")
        store.saveSetting("delivery_diag", line)
        // Clearing after the save means a second flush does not count the same increments twice.
        diagDelta.clear()
        diagErrorCode = null
    }

}
