/*
 * Opens a stored attachment blob: the blob is read to its end and decrypted chunk by chunk with
 * the file key; finish checks the blob's length and digest. Any native failure is a CryptoFailure
 * with the reason of the same name.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.native_.AttachmentDecryptor
import app.relay.crypto.native_.CryptoException
import java.io.ByteArrayOutputStream
import java.io.InputStream

object CaptureArtifactCrypto {
    fun decrypt(source: InputStream, fileKey: ByteArray, digest: ByteArray, blobSize: Long): ByteArray {
        val output = ByteArrayOutputStream()
        try {
            AttachmentDecryptor(fileKey, digest, blobSize.toULong()).use { decryptor ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    if (read > 0) output.write(decryptor.push(buffer.copyOf(read)))
                }
                decryptor.finish()
            }
        } catch (e: CryptoException) {
            throw CryptoFailure(CryptoFailure.Reason.valueOf(e::class.simpleName!!))
        }
        return output.toByteArray()
    }
}
