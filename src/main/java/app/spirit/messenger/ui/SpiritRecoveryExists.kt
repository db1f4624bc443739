package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.KeyringPhoneKeys

/** True when a recovery record exists; false when the check fails. */
internal fun spiritRecoveryExists(keys: KeyringPhoneKeys): Boolean = runCatching { keys.recoveryExists() }.getOrDefault(false)
