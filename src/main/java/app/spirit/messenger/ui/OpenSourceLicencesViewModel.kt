/*
 * Starts the licence list screen at an empty OpenSourceLicencesUi and replaces it once with the
 * list parsed from the loader's text.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.ui.screens.profile.OpenSourceLicencesUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Open-source licence list: loads the attribution list. */
class OpenSourceLicencesViewModel(val load: () -> String) : ViewModel() {
    val state = MutableStateFlow(OpenSourceLicencesUi())
    init {
        viewModelScope.launch {
            // Read and parse off the main thread.
            val list = withContext(Dispatchers.Default) { OpenSourceLicencesUi.from(load()) }
            // Nothing reloads or retries: the list is read once per view model, and clearing the
            // view model cancels a pending load.
            state.value = list
        }
    }

    companion object
}
