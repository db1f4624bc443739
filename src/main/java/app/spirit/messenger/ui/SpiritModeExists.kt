/*
 * Wraps the keyring Spirit Mode storage check so any thrown error is absorbed and reported as no
 * storage.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.KeyringPhoneKeys

/** True when the keyring reports existing Spirit Mode storage; false when the check fails. */
internal fun spiritModeExists(keys: KeyringPhoneKeys): Boolean = runCatching {
    keys.keyring().spiritModeExists()
}.getOrDefault(false)
