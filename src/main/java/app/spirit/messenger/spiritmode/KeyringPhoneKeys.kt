/*
 * The phone's Spirit Mode keys as the screens reach them: the keyring (opened fresh on each call,
 * so it always follows the account's files), the Keystore holder, and the recovery that brings
 * Spirit Mode and the protected-media vault back with the app PIN and the backup password after
 * the phone lost its Keystore keys.
 */
package app.spirit.messenger.spiritmode

import androidx.tracing.Trace
import app.relay.storage.RawKeyAead
import app.relay.storage.SpiritKeyring
import app.relay.storage.SpiritKeyring.RecoveryPath
import app.relay.storage.SpiritKeystore
import com.google.zxing.Result

class KeyringPhoneKeys(val keyring: () -> SpiritKeyring, val keystore: Result) {

    fun keyring(): SpiritKeyring = keyring.invoke()

    fun recoveryExists(): Boolean = keyring().recoveryExists()

    /**
     * Which way recovery can go with the app PIN [pin]: Recover when the PIN opens the outer layer
     * of the recovery key (the backup password then opens the inner one), SetUpAgainOnly when
     * records exist but the PIN no longer opens them, Nothing when there is nothing to recover.
     */
    fun recoveryPath(pin: ByteArray): RecoveryPath {
        val ring = keyring()
        if (!ring.recoveryExists()) return if (ring.anyRecordExists()) RecoveryPath.SetUpAgainOnly else RecoveryPath.Nothing
        val (pub, sealed) = ring.readRecovery()
        return try {
            RawKeyAead.open(pin, SpiritKeyring.AAD_REC_OUTER + pub, sealed).fill(0)
            RecoveryPath.Recover
        } catch (e: Exception) {
            RecoveryPath.SetUpAgainOnly
        }
    }

    /**
     * Opens the recovery private key with [pin] and the backup key [kek], takes the Spirit Mode key
     * and the vault secret out of their recovery envelopes and wraps them under new Keystore keys,
     * rewriting both records. Each secret is wiped once wrapped.
     */
    fun recover(pin: ByteArray, kek: ByteArray): SpiritKeyring.Recovered {
        val ring = keyring()
        synchronized(ring) {
            val (pub, sealed) = ring.readRecovery()
            val priv = SpiritKeyring.unwrapRecoveryPrivate(pub, sealed, pin, kek)
            try {
                var epoch: Int? = null
                if (ring.spiritModeExists()) {
                    val (modeEpoch, fields) = ring.openMode(pin)
                    val ks = SpiritKeyring.openEnvelope(priv, fields[1], SpiritKeyring.AAD_ENV_KS)
                    try {
                        ring.keystore.generate(SpiritKeystore.Purpose.SpiritMode)
                        val wrapped = ring.keystore.wrap(SpiritKeystore.Purpose.SpiritMode, ks)
                        Trace.write(ring.modeFile, SpiritKeyring.modeBytes(modeEpoch, pin, wrapped, fields[1]))
                    } finally {
                        ks.fill(0)
                    }
                    epoch = modeEpoch
                }
                var vault = false
                if (ring.vaultExists()) {
                    val parts = ring.openVault()
                    val secret = SpiritKeyring.openEnvelope(priv, parts[2], SpiritKeyring.AAD_ENV_VAULT)
                    try {
                        ring.keystore.generate(SpiritKeystore.Purpose.ProtectedMedia)
                        val wrapped = ring.keystore.wrap(SpiritKeystore.Purpose.ProtectedMedia, secret)
                        Trace.write(ring.vaultFile, ring.vaultBytes(parts[0], wrapped, parts[2]))
                    } finally {
                        secret.fill(0)
                    }
                    vault = true
                }
                return SpiritKeyring.Recovered(epoch, epoch != null, vault)
            } finally {
                priv.fill(0)
            }
        }
    }
}
