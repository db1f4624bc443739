/*
 * Stages the replacement of the recovery identity. Under the keyring's lock it generates a new key
 * pair, re-seals the existing Spirit Mode and vault secrets to the new public key, and writes them
 * as pending files followed by a replace marker. An instance comes from
 * SpiritModeRoutesNewBackupSpirit.replacement, carrying the PIN key and the ciphers from its
 * fingerprint step. Any exception drops the pending files before it propagates.
 */
package app.spirit.messenger.ui

import androidx.tracing.Trace
import app.relay.crypto.native_.Relay_cryptoKt.chatLockGenerate
import app.relay.storage.SpiritKeyring
import app.relay.storage.SpiritRecordException
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import java.util.Arrays
import javax.crypto.Cipher
import app.relay.storage.seal

class SpiritModeRoutesReplacement(
    val keys: KeyringPhoneKeys,
    private val pinKey: ByteArray,
    private val ks: Cipher?,
    private val vault: Cipher?,
) {
    fun stage(replaceData: ByteArray, wrapKey: ByteArray) {
        val keyring = keys.keyring.invoke() as SpiritKeyring
        // Holding the keyring monitor keeps the existence checks and all writes from interleaving
        // with needsFingerprint or other code synchronized on the same keyring.
        synchronized (keyring) {
            if (!keyring.recoveryExists()) {
                throw IllegalStateException("no recovery identity to replace")
            } else {
                // Pending files left by an earlier unfinished stage are removed before new ones
                // are written.
                keyring.discardPendingRecovery()
                val pair = if (keyring.spiritModeExists()) {
                    keyring.openMode(this.pinKey)
                } else {
                    null
                }
                val list = if (keyring.vaultExists()) {
                    keyring.openVault()
                } else {
                    null
                }
                val keyPair = chatLockGenerate()
                val secretKey = keyPair.secretKey
                val publicKey = keyPair.publicKey
                val keyId = keyPair.keyId
                var openKs: ByteArray? = null
                var openVaultSecret: ByteArray? = null
                // Pending files are written first; on an error they are dropped again.
                // The opened secrets are zeroed in every case.
                try {
                    // A store that exists without a matching cipher throws before anything is
                    // written. The catch then discards pending files and rethrows.
                    if (pair != null) {
                        if (this.ks == null) {
                            throw SpiritRecordException("Spirit Mode needs the fingerprint")
                        } else {
                            openKs = keyring.openKs(this.pinKey, this.ks)
                        }
                    }
                    if (list != null) {
                        if (this.vault == null) {
                            throw SpiritRecordException("the vault needs the fingerprint")
                        } else {
                            openVaultSecret = keyring.openVaultSecret(this.vault)
                        }
                    }
                    val wrapRecoveryPrivate = SpiritKeyring.wrapRecoveryPrivate(publicKey, secretKey, this.pinKey, wrapKey)
                    Trace.write(keyring.pending(keyring.recoveryFile), keyring.recoveryBytes(publicKey, wrapRecoveryPrivate))
                    if (pair != null) {
                        val ksAad = SpiritKeyring.AAD_ENV_KS
                        // openKs is always set when pair is non-null, so the assertion holds. The
                        // envelope is sealed to the new public key with the recovery label and the
                        // KS AAD.
                        val ksEnvelope = seal(publicKey, "spirit-recovery-v1", ksAad, openKs!!)
                        Trace.write(
                            keyring.pending(keyring.modeFile),
                            SpiritKeyring.modeBytes(pair.first as Int, this.pinKey, (pair.second as List<*>)[0] as ByteArray, ksEnvelope)
                        )
                    }
                    if (list != null) {
                        val vaultAad = SpiritKeyring.AAD_ENV_VAULT
                        val vaultEnvelope = seal(publicKey, "spirit-recovery-v1", vaultAad, openVaultSecret!!)
                        Trace.write(
                            keyring.pending(keyring.vaultFile),
                            keyring.vaultBytes(list[0] as ByteArray, list[1] as ByteArray, vaultEnvelope)
                        )
                    }
                    // The marker is written last and directly to replaceMarker, not to a pending
                    // path. It holds byte 1 followed by replaceData sealed by the device, and it
                    // exists only if every earlier write succeeded.
                    Trace.write(
                        keyring.replaceMarker,
                        byteArrayOf(1) + keyring.device.seal(SpiritKeyring.AAD_REPLACE, replaceData)
                    )
                } catch (e: Exception) {
                    keyring.discardPendingRecovery()
                    throw e
                } finally {
                    Arrays.fill(secretKey, 0.toByte())
                    openKs?.let {
                        Arrays.fill(it, 0.toByte())
                    }
                    openVaultSecret?.let {
                        Arrays.fill(it, 0.toByte())
                    }
                }
            }
        }
    }
}
