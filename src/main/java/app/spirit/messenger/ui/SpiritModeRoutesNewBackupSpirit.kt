/*
 * Prepares a new recovery backup and the set-up-again path for Spirit Mode. fingerprint authorises
 * a cipher for Spirit Mode and then one for the vault, each only if that store exists. Its ciphers
 * feed replacement, which builds the SpiritModeRoutesReplacement that stages the new files.
 * setUpAgain resets the keyring from a password-derived key, then reports the recovery to the
 * session manager and queues follow-up work.
 */
package app.spirit.messenger.ui

import android.content.Context
import app.relay.storage.SpiritKeyring
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.MessengerSpiritSetUpAgainWork
import app.spirit.messenger.spiritmode.AndroidXSpiritAuthenticator
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritAuthPurpose
import app.spirit.messenger.spiritmode.SpiritAuthResult
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import javax.crypto.Cipher
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpiritModeRoutesNewBackupSpirit(
    internal val keys: KeyringPhoneKeys,
    private val context: Context,
    private val messenger: Messenger,
) {
    /**
     * The steps run in order and stop early: if the Spirit Mode step fails, NotDone is returned
     * and the vault is never asked for. With neither store present, the result is Authorised(null,
     * null).
     */
    suspend fun fingerprint(): Any? {
        val clock = SpiritModeRuntime.clock
        val authenticator = SpiritModeRuntime.authenticator(this.context)
        val modeExists = withContext(Dispatchers.IO, SpiritModeRoutesFingerprintKs(keys, 0)) as Boolean
        val fingerprintOne = fingerprintOne(authenticator, modeExists, SpiritAuthPurpose.SpiritMode, keys::spiritModeCipher)
        if (fingerprintOne.isFailure) {
            return NewBackupFingerprint.NotDone
        }
        val cipher = fingerprintOne.getOrNull()
        val vaultExists = withContext(Dispatchers.IO, SpiritModeRoutesFingerprintKs(keys, 1)) as Boolean
        val fingerprintOne2 = fingerprintOne(authenticator, vaultExists, SpiritAuthPurpose.ProtectedMedia, keys::vaultCipher)
        return if (fingerprintOne2.isFailure) {
            NewBackupFingerprint.NotDone
        } else {
            NewBackupFingerprint.Authorised(cipher, fingerprintOne2.getOrNull())
        }
    }

    /**
     * True when at least one store exists, which is the same case in which fingerprint prompts at
     * least once.
     */
    fun needsFingerprint(): Boolean {
        val keyring = keys.keyring.invoke() as SpiritKeyring
        return synchronized(keyring) {
            keyring.spiritModeExists() || keyring.vaultExists()
        }
    }

    fun replacement(pinKey: ByteArray, cipher: Cipher?, cipher2: Cipher?): SpiritModeRoutesReplacement {
        return SpiritModeRoutesReplacement(keys, pinKey, cipher, cipher2)
    }

    suspend fun setUpAgain(pk: ByteArray, password: CharArray) {
        val username = messenger.profile().username
        withContext(Dispatchers.Default) {
            // The key is derived on the Default dispatcher and zeroed in the finally block even
            // when the reset throws.
            val kek = AtomicFU.derive(username, password)
            try {
                withContext(Dispatchers.IO) {
                    (keys.keyring.invoke() as SpiritKeyring).resetAfterLostPinRoot(true, pk, kek)
                }
            } finally {
                kek.fill(0)
            }
        }
        // Runs only after the reset returned; a failed reset propagates and skips this call and
        // the follow-up work.
        SpiritModeRuntime.sessions.onRecovered()
        // A missing epoch or a failed follow-up work does not undo the recovery.
        val epoch = runCatching {
            withContext(Dispatchers.IO, SpiritModeRoutesFingerprintKs(keys, 2)) as Int?
        }.getOrNull()
        runCatching {
            messenger.work(MessengerSpiritSetUpAgainWork(messenger, epoch, null))
        }
    }

    companion object {
        suspend fun fingerprintOne(
            authenticator: AndroidXSpiritAuthenticator,
            exists: Boolean,
            purpose: SpiritAuthPurpose,
            function: () -> Any?,
        ): Result<Cipher?> {
            if (!exists) {
                return Result.success(null)
            }

            // The cipher is loaded on IO, and any throwable becomes a failure result instead of
            // being thrown.
            val cipherResult = runCatching {
                withContext(Dispatchers.IO) { function() } as Cipher
            }
            val th = cipherResult.exceptionOrNull()
            if (th != null) {
                return Result.failure(th)
            }
            val authenticate = authenticator.authenticate(purpose, cipherResult.getOrThrow())
            // Only an Authorised result yields its cipher; any other authentication result is
            // reported as the failure not verified.
            return if (authenticate is SpiritAuthResult.Authorised) {
                Result.success(authenticate.cipher)
            } else {
                Result.failure(IllegalStateException("not verified"))
            }
        }
    }
}
