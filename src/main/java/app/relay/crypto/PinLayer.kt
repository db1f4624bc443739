/*
 * The PIN layer: seals a secret under a PIN with the tuned cost parameters, and opens it again.
 * Every native failure, a wrong PIN among them, comes out as a CryptoFailure.
 */
package app.relay.crypto

import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.Relay_cryptoKt
import app.relay.storage.LocalKeyManager

object PinLayer {
    fun seal(pin: CharArray, params: LocalKeyManager.PinParams, secret: ByteArray): ByteArray =
        withPin(pin) { Relay_cryptoKt.pinSeal_G2O0Dqo(it, params.memoryCost, params.timeCost, params.parallelism, secret.copyOf()) }

    fun open(pin: CharArray, sealed: ByteArray): ByteArray = withPin(pin) { Relay_cryptoKt.pinOpen(it, sealed.copyOf()) }

    /** Runs [block] with the PIN's UTF-8 bytes, wiped afterwards. */
    private inline fun <T> withPin(pin: CharArray, block: (ByteArray) -> T): T {
        val bytes = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(pin)).let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
        return try {
            block(bytes)
        } catch (e: CryptoException) {
            throw CryptoFailure(CryptoFailure.Reason.valueOf(e.javaClass.simpleName))
        } finally {
            bytes.fill(0)
        }
    }
}
