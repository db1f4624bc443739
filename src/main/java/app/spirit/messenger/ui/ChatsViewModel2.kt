/*
 * Bodies launched on a view model's scope under one name, chosen by kind. Kind 2 turns biometric
 * unlock off for the biometric settings card; the delivery diagnostics' retry (kind 9) reads the
 * diagnostics and background counts again into the screen state.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ChatsViewModel2 private constructor(
    private val model: Any,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(model: DeliveryDiagnosticsViewModel, completion: Continuation<Any?>?, kind: Int) : this(model as Any, completion, kind)

    constructor(model: BiometricSettingsViewModel, completion: Continuation<Any?>?, kind: Int) : this(model as Any, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        if (kind == 2) {
            // The toggle already marked the card busy; the stored key copy goes, then the card
            // re-reads whether biometric is set up.
            val settings = model as BiometricSettingsViewModel
            try {
                settings.lock.disableAll()
            } finally {
                settings.state.update { it?.copy(busy = false) }
                settings.refresh()
            }
        } else {
            (model as DeliveryDiagnosticsViewModel).refresh()
        }
    }
}
