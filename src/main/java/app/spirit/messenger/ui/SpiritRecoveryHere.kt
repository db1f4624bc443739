/*
 * Whether Spirit Mode can be recovered on this phone with the current keys: true when a recovery
 * record exists, false when none does or the check fails.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import kotlinx.coroutines.CoroutineScope

class SpiritRecoveryHere(
    private val keys: KeyringPhoneKeys,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
    private val kind: Byte,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = spiritRecoveryExists(keys)
}

/** The name the optimizer gave this class, as the hub that builds it spells it. */
typealias `SpiritAppKt$spiritRecoveryHere$2` = SpiritRecoveryHere
