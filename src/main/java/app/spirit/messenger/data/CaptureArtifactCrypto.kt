/*
 * Streaming attachment encryption and decryption over a shared 64 KiB buffer size: encrypt writes
 * the blob (header, chunks, tail) and gives back its key, digest and length; decrypt reads a blob
 * back into memory. Every native failure is a CryptoFailure with the reason of the same name.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.SealedAttachment
import app.relay.crypto.native_.AttachmentDecryptor
import app.relay.crypto.native_.AttachmentEncryptor
import app.relay.crypto.native_.CryptoException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object CaptureArtifactCrypto {
    /**
     * Size of the read buffer shared by encrypt and decrypt. Each read pushes at most this many bytes
     * into the cipher.
     */
    private const val CHUNK = 65536

    /**
     * Reads source to its end, decrypts it chunk by chunk, and returns the whole cleartext in memory.
     * Every CryptoException, whether from building the decryptor, a push or finish, is rethrown as a
     * CryptoFailure. IOExceptions from source propagate unchanged, and source is never closed here.
     */
    fun decrypt(
        source: InputStream,
        keyBytes: ByteArray,
        attachmentId: ByteArray,
        chunkSize: Long,
    ): ByteArray {
        val decryptor = try {
            AttachmentDecryptor(keyBytes, attachmentId, chunkSize.toULong())
        } catch (t: CryptoException) {
            throw t.toFailure()
        }
        val output = WipingOutput()
        try {
            val buf = ByteArray(CHUNK)
            while (true) {
                val read = source.read(buf)
                if (read < 0) break
                // A read of zero bytes is not the end of the stream, so the loop just tries again.
                if (read == 0) continue
                try {
                    // copyOf(read) hands push exactly the bytes read. The rest of the buffer may still
                    // hold data from an earlier, longer read.
                    output.write(decryptor.push(buf.copyOf(read)))
                } catch (t: CryptoException) {
                    throw t.toFailure()
                }
            }
            try {
                // finish runs only after source reports its end. Any failure it raises is thrown
                // before a result is returned.
                decryptor.finish()
            } catch (t: CryptoException) {
                throw t.toFailure()
            }
            return output.toByteArray()
        } finally {
            // This runs on every path, success or failure: wipe is called on the output buffer and the
            // decryptor is closed.
            output.wipe()
            decryptor.close()
        }
    }

    /**
     * Maps each CryptoException subtype to the CryptoFailure reason of the same name, so callers of
     * encrypt and decrypt only ever see CryptoFailure.
     */
    private fun CryptoException.toFailure(): CryptoFailure = CryptoFailure(
        when (this) {
            is CryptoException.InvalidInput -> CryptoFailure.Reason.InvalidInput
            is CryptoException.MessageTooLarge -> CryptoFailure.Reason.MessageTooLarge
            is CryptoException.BadSignature -> CryptoFailure.Reason.BadSignature
            is CryptoException.IdentityMismatch -> CryptoFailure.Reason.IdentityMismatch
            is CryptoException.SessionSetupFailed -> CryptoFailure.Reason.SessionSetupFailed
            is CryptoException.EncryptionFailed -> CryptoFailure.Reason.EncryptionFailed
            is CryptoException.DecryptionFailed -> CryptoFailure.Reason.DecryptionFailed
            is CryptoException.EnvelopeMismatch -> CryptoFailure.Reason.EnvelopeMismatch
            is CryptoException.StateUnreadable -> CryptoFailure.Reason.StateUnreadable
        }
    )

    /**
     * Writes the sealed attachment to sealed in this order: the header, then one encrypted block per
     * non-empty read of cleartext, then the tail from finish. It returns the key, the digest and the
     * blob length. CryptoException is rethrown as CryptoFailure, IOException from either stream
     * propagates, and neither stream is closed.
     */
    @Throws(CryptoFailure::class, IOException::class)
    fun encrypt(
        cleartext: InputStream,
        chunkSize: Long,
        sealed: OutputStream,
    ): SealedAttachment {
        val enc = try {
            AttachmentEncryptor(chunkSize.toULong())
        } catch (t: CryptoException) {
            throw t.toFailure()
        }
        try {
            val header = try {
                enc.header()
            } catch (t: CryptoException) {
                throw t.toFailure()
            }
            sealed.write(header)
            val buf = ByteArray(CHUNK)
            while (true) {
                val read = cleartext.read(buf)
                if (read < 0) break
                if (read == 0) continue
                try {
                    sealed.write(enc.push(buf.copyOf(read)))
                } catch (t: CryptoException) {
                    throw t.toFailure()
                }
            }
            // The buffer held cleartext, so it is zeroed once the loop ends normally.
            buf.fill(0)
            val k = try {
                enc.key()
            } catch (t: CryptoException) {
                throw t.toFailure()
            }
            val tail = try {
                enc.finish()
            } catch (t: CryptoException) {
                throw t.toFailure()
            }
            sealed.write(tail.tail)
            // The blob length comes from the encryptor's tail and is widened from its unsigned form to
            // a Long.
            return SealedAttachment(k, tail.digest, tail.blobLen.toLong())
        } finally {
            // The encryptor is closed whether encryption finished or threw.
            enc.close()
        }
    }

    /** A byte buffer whose contents can be zeroed once read. */
    private class WipingOutput : ByteArrayOutputStream() {
        fun wipe() = buf.fill(0)
    }
}
