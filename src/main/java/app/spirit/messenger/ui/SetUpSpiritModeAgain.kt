/*
 * Sets Spirit Mode up again on this phone after its PIN root was lost: the app PIN is confirmed
 * first (when a session is given), then the keyring is reset under the unlocked epoch's PIN key
 * and the key derived from the backup password, the recovery is reported and the follow-up work
 * queued. Returns the PIN check result when the PIN isn't accepted, null when no PIN key or
 * password is at hand, else the keyring's Reset.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.MessengerSpiritSetUpAgainWork
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setUpSpiritModeAgain(
    messenger: Messenger,
    lock: AppSession?,
    keys: KeyringPhoneKeys,
    pin: CharArray,
    password: CharArray?,
    confirmed: Boolean,
): Any? {
    if (lock != null) {
        val checked = lock.confirmPin(pin)
        if (checked != PinCheckResult.Ok) return checked
    }
    if (password == null) return null
    val pinKey = (SpiritModeRuntime.pinEpoch.spiritPinKey() as? ByteArray)?.copyOf() ?: return null
    try {
        val username = messenger.profile().username
        val kek = withContext(Dispatchers.Default) { AtomicFU.derive(username, password) }
        val reset = try {
            withContext(Dispatchers.IO) { keys.keyring().resetAfterLostPinRoot(confirmed, pinKey, kek) }
        } finally {
            kek.fill(0)
        }
        SpiritModeRuntime.sessions.onRecovered()
        runCatching { messenger.work(MessengerSpiritSetUpAgainWork(messenger, reset.keyEpoch, null)) }
        return reset
    } finally {
        pinKey.fill(0)
    }
}
