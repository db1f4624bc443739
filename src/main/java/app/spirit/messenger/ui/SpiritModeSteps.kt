/*
 * Spirit Mode checks, ciphers and outcomes the settings screens and their function references call and
 * no file declared.
 */
package app.spirit.messenger.ui

import app.relay.storage.SpiritKeystore
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritSessionState
import javax.crypto.Cipher

/** Whether Spirit Mode must be recovered on this phone (its keys were invalidated) before it opens again. */
fun spiritRecoveryNeeded(): Boolean = SpiritModeRuntime.sessions.state == SpiritSessionState.RECOVERY_REQUIRED

/** The Keystore cipher that unwraps the Spirit Mode key, for the fingerprint prompt to authorise. */
fun KeyringPhoneKeys.spiritModeCipher(): Cipher = keyring().let { synchronized(it) { it.keystore.unwrapCipher(SpiritKeystore.Purpose.SpiritMode) } }

/** The Keystore cipher that unwraps the protected-media vault secret, for the fingerprint prompt to authorise. */
fun KeyringPhoneKeys.vaultCipher(): Cipher = keyring().let { synchronized(it) { it.keystore.unwrapCipher(SpiritKeystore.Purpose.ProtectedMedia) } }

/** What the new backup's fingerprint step gave: not passed, or the ciphers it authorised (null where that store doesn't exist). */
sealed interface NewBackupFingerprint {
    data object NotDone : NewBackupFingerprint

    class Authorised(val spiritMode: Cipher?, val vault: Cipher?) : NewBackupFingerprint
}
