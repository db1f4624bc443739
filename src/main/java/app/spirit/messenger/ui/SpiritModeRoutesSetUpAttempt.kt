/*
 * Suspend function of a PIN, an optional password and a flag. It forwards them, with the captured
 * messenger, session and keys, to UnsignedKt.setUpSpiritModeAgain and returns that result
 * unchanged.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys

class SpiritModeRoutesSetUpAttempt(
    private val messenger: Messenger,
    private val lock: AppSession?,
    private val keys: KeyringPhoneKeys,
) :
    suspend (CharArray, CharArray?, Boolean) -> Any? {
    override suspend fun invoke(pin: CharArray, password: CharArray?, flag: Boolean): Any? =
        setUpSpiritModeAgain(messenger, lock, keys, pin, password, flag)
}
