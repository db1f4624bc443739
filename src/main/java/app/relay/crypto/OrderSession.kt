/*
 * Wraps a native CryptoSession that can only be built through the companion factories, since the
 * constructor is private. fromBackup splits a blob into a 32-byte key and an ASCII snapshot, then
 * passes both to restore. restore rebuilds the native session and converts each native
 * CryptoException subtype into a CryptoFailure with the matching reason.
 */
package app.relay.crypto

import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.CryptoSession

import kotlin.text.Charsets

class OrderSession private constructor(private val handle: CryptoSession) {
    companion object {
        // Restores a session from its snapshot and key; every crypto error is
        // reported as a CryptoFailure carrying the matching reason.
        @Throws(CryptoFailure::class)
        fun restore(snapshot: String, key: ByteArray): OrderSession = try {
            // A copy of the key goes to the native layer, so the caller's array is never passed to
            // it directly.
            OrderSession(CryptoSession.restore(snapshot, key.copyOf()))
        } catch (e: CryptoException) {
            throw CryptoFailure(
                when (e) {
                    is CryptoException.InvalidInput -> CryptoFailure.Reason.InvalidInput
                    is CryptoException.MessageTooLarge -> CryptoFailure.Reason.MessageTooLarge
                    is CryptoException.BadSignature -> CryptoFailure.Reason.BadSignature
                    is CryptoException.IdentityMismatch -> CryptoFailure.Reason.IdentityMismatch
                    is CryptoException.SessionSetupFailed -> CryptoFailure.Reason.SessionSetupFailed
                    is CryptoException.EncryptionFailed -> CryptoFailure.Reason.EncryptionFailed
                    is CryptoException.DecryptionFailed -> CryptoFailure.Reason.DecryptionFailed
                    is CryptoException.EnvelopeMismatch -> CryptoFailure.Reason.EnvelopeMismatch
                    is CryptoException.StateUnreadable -> CryptoFailure.Reason.StateUnreadable
                },
            )
        }

        // Restore from a combined backup blob: 32-byte key followed by
        // the ASCII snapshot. Zeroizes the extracted key on every path.
        @Throws(CryptoFailure::class)
        fun fromBackup(bs: ByteArray): OrderSession {
            // At least one snapshot byte is required, so a blob of 32 bytes or fewer throws
            // IllegalArgumentException rather than CryptoFailure.
            require(bs.size > 32) { "state missing" }
            val key = bs.copyOfRange(0, 32)
            return try {
                // For example, a 40-byte blob yields an 8-character snapshot decoded from bytes 32
                // through 39.
                val snapshot = String(
                    bs, 32, bs.size - 32, Charsets.US_ASCII,
                )
                restore(snapshot, key)
            } finally {
                java.util.Arrays.fill(key, 0)
            }
        }
    }
}
