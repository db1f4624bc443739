/*
 * Helpers of the Spirit keyring: the sealed box to an X25519 public key (the native chat-lock
 * seal, bound to an info label and aad) and the reader of 2-byte length-framed record fields.
 */
package app.relay.storage

import app.relay.crypto.native_.Relay_cryptoKt

/** Seals [plaintext] to [publicKey]; only the holder of the secret key opens it with the same [info] and [aad]. */
internal fun seal(publicKey: ByteArray, info: String, aad: ByteArray, plaintext: ByteArray): ByteArray =
    Relay_cryptoKt.chatLockSeal(publicKey, info, aad, plaintext)

/** Opens what [seal] made for the matching [secretKey]; any failure throws. */
internal fun open(secretKey: ByteArray, info: String, aad: ByteArray, sealed: ByteArray): ByteArray =
    Relay_cryptoKt.chatLockOpen(secretKey, info, aad, sealed)

/** Splits exactly [count] fields, each a 2-byte big-endian length then its bytes; anything else is damage. */
internal fun split(count: Int, bytes: ByteArray): List<ByteArray> {
    val fields = ArrayList<ByteArray>(count)
    var at = 0
    repeat(count) {
        if (bytes.size - at < 2) throw SpiritRecordException()
        val length = ((bytes[at].toInt() and 0xff) shl 8) or (bytes[at + 1].toInt() and 0xff)
        at += 2
        if (bytes.size - at < length) throw SpiritRecordException()
        fields.add(bytes.copyOfRange(at, at + length))
        at += length
    }
    if (at != bytes.size) throw SpiritRecordException()
    return fields
}
