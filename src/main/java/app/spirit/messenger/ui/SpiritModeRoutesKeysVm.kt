/*
 * The set-up-here step one privacy screen hands its view model (PrivacyViewModelFactory, kind 0 to
 * 2 by screen): before Spirit Mode is set up again on this phone, an interrupted replace of the
 * recovery records is settled, promoted when its marker opens and discarded otherwise, off the main
 * thread.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SpiritModeRoutesKeysVm(
    private val keys: KeyringPhoneKeys,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        withContext(Dispatchers.IO) { keys.keyring().commitPendingRecovery() }
    }
}
