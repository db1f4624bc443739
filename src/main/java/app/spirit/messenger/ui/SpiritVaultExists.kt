/*
 * Wraps the keyring vault check so a thrown error never reaches the caller and simply reads as no
 * vault.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.KeyringPhoneKeys

/** True when the keyring reports an existing vault; false when the check fails. */
internal fun spiritVaultExists(keys: KeyringPhoneKeys): Boolean = runCatching {
    keys.keyring().vaultExists()
}.getOrDefault(false)
