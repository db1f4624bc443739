/*
 * Coroutine bodies that view models launch on their scope, chosen by [classId] (R8 merged them into
 * one class). 2: turns biometric unlock off for the biometric settings card. Callers with other ids
 * (SpiritAppActionRef's delivery diagnostics, 9) add their bodies here.
 */
package app.spirit.messenger.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ChatsViewModel2(
    private val owner: Any?,
    @Suppress("unused") private val continuation: Any?,
    private val classId: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId.toInt()) {
            2 -> {
                // The toggle already marked the card busy; the stored key copy goes, then the card
                // re-reads whether biometric is set up.
                val model = owner as BiometricSettingsViewModel
                try {
                    model.lock.disableAll()
                } finally {
                    model.state.update { it?.copy(busy = false) }
                    model.refresh()
                }
            }
            else -> error("ChatsViewModel2: no body for id $classId")
        }
    }
}
