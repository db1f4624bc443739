/*
 * Suspend block that reads either one existence flag or the key epoch from the keyring held by
 * KeyringPhoneKeys; SpiritModeRoutesNewBackupSpirit runs it through withContext on the IO
 * dispatcher.
 */
package app.spirit.messenger.ui

import app.relay.storage.SpiritKeyring
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import kotlinx.coroutines.CoroutineScope

class SpiritModeRoutesFingerprintKs(
    private val keys: KeyringPhoneKeys,
    private val classId: Byte,
) :
    suspend (CoroutineScope) -> Any? {
    // classId picks the keyring fact to read: 0 Spirit Mode, 1 vault, else the key epoch.
    override suspend fun invoke(coroutineScope: CoroutineScope): Any? {
        // The keyring is fetched from keys.keyring on every call rather than cached.
        return when (classId.toInt()) {
            0 -> (keys.keyring.invoke() as SpiritKeyring).spiritModeExists()
            1 -> (keys.keyring.invoke() as SpiritKeyring).vaultExists()
            else -> (keys.keyring.invoke() as SpiritKeyring).keyEpoch()
        }
    }
}
