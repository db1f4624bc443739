/*
 * The Spirit Mode settings screen's start effect: reads the stored Spirit Mode settings (whether
 * it is on and set up here, which chats it covers, whether recovery is needed) into the view
 * model's settings state.
 */
package app.spirit.messenger.ui

import app.relay.storage.SpiritKeyring
import app.spirit.messenger.data.spiritModeEnabled
import app.spirit.messenger.data.spiritModeScope
import app.spirit.messenger.data.spiritRecoveryExists
import app.spirit.ui.screens.spiritmode.SpiritScope
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class SpiritAppEffect(
    private val model: SpiritPrivacyViewModel,
    completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val spirit = model.spirit
        val read = runCatching {
            withContext(Dispatchers.IO) { Triple(spirit.spiritRecoveryExists, spirit.spiritModeEnabled, spirit.spiritModeScope) }
        }.getOrNull()
        // Set up here is the keyring's Spirit Mode record, which Nobody keeps while the flag goes off.
        val setUp = runCatching {
            withContext(Dispatchers.IO) { (spirit.spiritAccess?.keyring?.invoke() as SpiritKeyring?)?.spiritModeExists() == true }
        }.getOrNull()
        if (read == null) {
            // Settings that can't be read leave Spirit Mode shown as needing recovery.
            model.settings.update { it.copy(recoveryNeeded = true) }
            return
        }
        val (recovery, enabled, chats) = read
        model.settings.update {
            it.copy(scope = if (enabled) chats else SpiritScope.Off, setUp = enabled || setUp == true, recoveryNeeded = recovery)
        }
    }
}
