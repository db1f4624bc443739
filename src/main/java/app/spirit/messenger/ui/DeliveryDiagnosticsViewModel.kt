/*
 * Holds delivery diagnostics in a state flow that the injected load function fills once on
 * creation; reset and both background functions are only stored here.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.ui.screens.conversation.DeliveryDiagnosticsUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeliveryDiagnosticsViewModel(
    val load: suspend () -> DeliveryDiagnosticsUi,
    val reset: suspend () -> Unit,
    val background: () -> Unit,
    val resetBackground: () -> Unit,
) : ViewModel() {
    /**
     * Coroutines launched here are cancelled when the view model is cleared.
     */
    val scope: CoroutineScope = viewModelScope
    /**
     * Observers see the default value until the first load returns.
     */
    val state = MutableStateFlow(DeliveryDiagnosticsUi())

    init {
        // Initial load as soon as the view model is created.
        scope.launch { state.value = load() }
    }

    companion object
}
