package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import java.io.FileInputStream
import java.util.Base64

/** Decrypts an attachment's stored blob into memory. */
internal fun Messenger.readDecryptedBlob(
    record: AttachmentRecord,
    key: ByteArray,
): ByteArray =
    FileInputStream(blobFile(record)).use { input ->
        CaptureArtifactCrypto.decrypt(
            input, key, Base64.getDecoder().decode(record.digest), record.blobSize,
        )
    }
