/*
 * Upgrades a legacy key file. Under the key manager's lock it decrypts the v1 keys with the
 * keystore key and appends a new random key. It then seals the keys with the PIN into the v3 file
 * and erases v1. The resulting Latch starts the epoch, and once the guard is set up and the PIN
 * recorded, the session opens.
 */
package app.spirit.messenger.data

import androidx.compose.runtime.Latch

import app.relay.crypto.PinLayer
import app.relay.storage.LocalKeyManager

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/**
 * Runs inside [AppSession.migrate]: moves the v1 key file to the PIN-sealed v3 key file, then opens
 * the session with the migrated keys. Errors propagate to the caller.
 */
internal class MigrateBlock(
    private val session: AppSession,
    private val pin: CharArray,
    private val wipeAfterTenWrongPins: Boolean,
) {
    suspend fun run() {
        val keyManager = session.keyManager
        val params = LocalKeyManager.tunePinParams()
        // Holding the keyManager monitor keeps the NeedsPin check, the read and the rewrite
        // together against other code synchronized on the same object.
        val unlocked: Latch = synchronized(keyManager) {
            if (keyManager.state() != LocalKeyManager.State.NeedsPin) {
                throw IllegalStateException("nothing to migrate")
            }
            // v1 layout: version byte, 12-byte GCM nonce, then the sealed keys
            val v1 = keyManager.v1File.readBytes()
            if (v1.size != 93 || v1[0] != 1.toByte()) {
                throw IllegalArgumentException("key file corrupt")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keyManager.keystoreKey(), GCMParameterSpec(128, v1, 1, 12))
            cipher.updateAAD(LocalKeyManager.AAD_V1)
            // doFinal verifies the 128-bit tag over the AAD and ciphertext and throws on any
            // mismatch. For a 93-byte file it yields 80 − 16 = 64 key bytes.
            val oldKeys = cipher.doFinal(v1, 13, v1.size - 13)
            // the v3 file carries one more, freshly generated 32-byte key
            val extra = ByteArray(32)
            SecureRandom().nextBytes(extra)
            val keys = oldKeys + extra
            try {
                LocalKeyManager.writeKeyFile(
                    keyManager.v3File, 3, LocalKeyManager.AAD_V3, PinLayer.seal(pin, params, keys),
                    keyManager.keystoreKey(),
                )
                // v1 is erased only after the v3 write returns, so a failed write leaves the old
                // file in place.
                LocalKeyManager.overwriteAndDelete(keyManager.v1File)
                when (keys.size) {
                    64 -> Latch(12, keys.copyOfRange(0, 32), keys.copyOfRange(32, 64), null)
                    // 64 + 32 = 96 bytes are split into three 32-byte keys. copyOfRange makes new
                    // arrays, so zeroing keys below leaves them intact.
                    96 -> Latch(8, keys.copyOfRange(0, 32), keys.copyOfRange(32, 64), keys.copyOfRange(64, 96))
                    else -> throw IllegalArgumentException("key file corrupt")
                }
            } finally {
                oldKeys.fill(0)
                keys.fill(0)
            }
        }
        session.startSpiritEpoch(unlocked)
        // failing to create the backup offer file is ignored
        try { session.backupOffer.createNewFile() } catch (e: Throwable) { }
        session.guard.reset()
        session.guard.setWipeEnabled(wipeAfterTenWrongPins)
        session.pinEntered()
        session.open(unlocked)
    }
}
