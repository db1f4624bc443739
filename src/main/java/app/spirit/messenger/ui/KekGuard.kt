/*
 * Derives a backup key from the signed-in username and a password. It also re-encrypts the stored
 * recovery private key from an old key to a new one, which newKek can supply.
 */
package app.spirit.messenger.ui

import androidx.tracing.Trace

import app.relay.storage.SpiritKeyring
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Derives backup keys for the signed-in user and rewraps the Spirit Mode recovery key under a new one. */
class KekGuard(
    internal val messenger: Messenger,
    internal val keys: KeyringPhoneKeys?,
) {
    suspend fun newKek(current: CharArray): ByteArray {
        val username = messenger.profile().username
        // Derivation runs on Dispatchers.Default, off the caller's thread; the username is read
        // before switching.
        return withContext(Dispatchers.Default) { messenger.recoveryKek(username, current) }
    }

    fun rewrap(context: ByteArray, oldKek: ByteArray, newKek: ByteArray) {
        // Without phone keys, rewrap throws IllegalStateException before touching any file.
        val keys = keys ?: error("Spirit Mode isn't available in this build.")
        val keyring = keys.keyring.invoke()
        // Holding the keyring's lock keeps the read, rewrap and write together against other code
        // that locks it.
        synchronized(keyring) {
            val (header, wrapped) = keyring.readRecovery()
            val recoveryPrivate = SpiritKeyring.unwrapRecoveryPrivate(header, wrapped, context, oldKek)
            try {
                val rewrapped = SpiritKeyring.wrapRecoveryPrivate(header, recoveryPrivate, context, newKek)
                Trace.write(keyring.recoveryFile, keyring.recoveryBytes(header, rewrapped))
            } finally {
                // Wipe the unwrapped private key from memory.
                recoveryPrivate.fill(0)
            }
        }
    }
}
