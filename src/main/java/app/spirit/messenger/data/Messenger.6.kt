/*
 * Opens encrypted message attachments and removes their stored copies. decryptAttachment looks up
 * the record, unseals it, downloads and reloads it when pending, checks its state, and then
 * decrypts the bytes on the io dispatcher. Every failure becomes a UserFacingException carrying a
 * fixed message. The delete helpers drop the relay blob, the uploaded copy or the local file.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.network.AttachmentClient
import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException

class Messenger(
    private val store: MessengerStore,
    // Relay service for encrypted attachments, or null when attachments are unavailable.
    val attachmentService: AttachmentClient?,
    // Dispatcher for blocking decryption and relay calls.
    val io: CoroutineDispatcher,
    // Directory holding local attachment blobs, or null when none are kept.
    val attachmentDir: File?,
) : ProtectedV2Source, ProtectedSource {

    suspend fun decryptAttachment(contactId: String, messageId: String): AttachmentContent {
        // A missing record fails at once, before any unsealing or network call.
        val found =
            work { store.attachment(messageId, contactId) }
                ?: throw UserFacingException("This attachment is no longer available.", null)
        var record = unsealed(contactId, found)
        // A pending attachment is fetched first, then reloaded from the store.
        if (record.state == AttachmentState.PENDING) {
            try {
                download(record)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw UserFacingException(networkMessage(e), null)
            }
            // The store is read again because the download changes the stored record, and the old
            // copy would still say PENDING.
            val refreshed =
                work { store.attachment(messageId) }
                    ?: throw UserFacingException("This attachment is no longer available.", null)
            record = unsealed(contactId, refreshed)
        }
        val state = record.state
        if (state == AttachmentState.FAILED) {
            throw UserFacingException("This attachment is no longer available.", null)
        }
        // UPLOADING counts as openable alongside READY. Any other state apart from FAILED,
        // including PENDING after a reload, reports not ready.
        if (state != AttachmentState.READY && state != AttachmentState.UPLOADING) {
            throw UserFacingException("This attachment isn't ready yet.", null)
        }
        val key = Base64.getDecoder().decode(record.key)
        try {
            val data =
                withContext(io) {
                    openProtectedV2Bytes(record, key)
                }
            return AttachmentContent(record.mime, data, record.name)
        } catch (e: CryptoFailure) {
            throw UserFacingException(
                "This attachment failed its security check and can't be opened.",
                e,
            )
        } catch (e: IOException) {
            throw UserFacingException("This attachment is no longer available.", e)
        } finally {
            // The key is wiped whether decryption succeeded or not.
            key.fill(0)
        }
    }

    /** Asks the attachment service to drop the blob of [record]; any failure is ignored. */
    internal suspend fun deleteDownloadedCopy(record: AttachmentRecord) {
        val service = attachmentService
        // An empty blob id means there is nothing on the relay to delete, so no call is made.
        if (service != null && record.blob.length > 0) {
            runCatching { withContext(io) { service.delete(record.blob) } }
        }
    }

    /** Deletes the uploaded attachment of the given message. */
    suspend fun deleteForBoth(conversationId: String, messageId: String) {
        val record = work { store.find(messageId, conversationId) }
        deleteUpload(record)
    }

    internal fun deleteLocalBlob(record: AttachmentRecord) {
        // With no attachment directory configured, nothing is deleted. The Boolean result of
        // File.delete is ignored, so a missing file is not an error.
        if (attachmentDir != null) {
            blobFile(record).delete()
        }
    }

}
