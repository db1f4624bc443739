/*
 * Downloads an attachment blob into a file and settles its state. After the download, the file is
 * streamed through SHA-256 and checked against the record's Base64 digest and its size. Only a
 * full match yields READY; anything else deletes the file and yields FAILED. A gone blob is
 * treated the same way, while other exceptions reach the caller.
 */
package app.spirit.messenger.data

import app.relay.network.AttachmentClient
import app.relay.network.AttachmentGoneException
import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import java.io.File
import java.security.MessageDigest
import java.util.Base64

internal class DownloadStateContinuation(
    private val messenger: Messenger,
    private val client: AttachmentClient,
    private val record: AttachmentRecord,
    private val file: File,
) {

    suspend operator fun invoke(): AttachmentState {
        // A false result from mkdirs, as when the directory already exists, is ignored.
        messenger.attachmentDir?.mkdirs()
        return try {
            client.download(record.blob, record.downloadToken, file, record.blobSize)
            // Re-hash the finished file and compare, in constant time, with the expected digest.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { stream ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    // A read can fill the buffer only partly, so just the first read bytes are
                    // hashed; -1 alone ends the loop.
                    digest.update(buffer, 0, read)
                }
            }
            if (
                MessageDigest.isEqual(
                    digest.digest(),
                    Base64.getDecoder().decode(record.digest),
                ) && file.length() == record.blobSize
            ) {
                AttachmentState.READY
            } else {
                // Digest or size mismatch: drop the file.
                file.delete()
                AttachmentState.FAILED
            }
        } catch (_: AttachmentGoneException) {
            file.delete()
            AttachmentState.FAILED
        }
    }
}
