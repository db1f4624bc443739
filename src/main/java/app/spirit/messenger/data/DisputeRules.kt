/*
 * Decides whether an order may be disputed, and seals dispute evidence. sealPiece hands the order
 * id and a fixed context to the keyring's seal, then returns the sealed bytes with their SHA-256
 * hex.
 */
package app.spirit.messenger.data

import app.relay.storage.seal
import app.spirit.identity.OrderView
import java.security.MessageDigest

/** Dispute decisions: which order states admit a dispute, and how an
 *  evidence piece is sealed. */
object DisputeRules {

    /** Order states in which a dispute may be opened. */
    val OPENABLE = setOf(
        "SELLER_ACCEPTED", "IN_PROGRESS", "DELIVERED", "REVISION_REQUESTED", "COMPLETED",
    )

    /** Whether disputing [view] is allowed: an openable state, a reserved
     *  reserve, and no dispute yet. */
    fun canOpen(view: OrderView): Boolean =
        view.state in OPENABLE && view.reserve == "reserved" && view.dispute == null

    /** Seals one evidence piece of kind "manifest" or "item" under the
     *  dispute context, with origin, index and kind bound to it, and
     *  returns it together with the SHA-256 hex of the sealed bytes. */
    fun sealPiece(
        callback: Any,
        orderId: ByteArray,
        origin: String,
        index: Long,
        kind: String,
        bytes: ByteArray,
    ): SealedEvidence? {
        // Any other kind throws IllegalArgumentException before anything is sealed.
        require(kind == "manifest" || kind == "item")
        // Origin "a", index 3 and kind "item" give the UTF-8 bytes of "a\n3\nitem".
        val aad = "$origin\n$index\n$kind".toByteArray()
        val ciphertext = seal(orderId, EVIDENCE_CONTEXT, aad, bytes)
        // Hashes the sealed output, not the plaintext.
        val hash = MessageDigest.getInstance("SHA-256").digest(ciphertext)
        // Each byte becomes two lowercase hex digits, so the digest yields 64 characters.
        return SealedEvidence(kind, ciphertext, hash.joinToString("") { b -> "%02x".format(b) })
    }

    /**
     * Declared after its use, but object initialization finishes before any sealPiece call.
     */
    private val EVIDENCE_CONTEXT = "spirit-dispute-v1"
}
