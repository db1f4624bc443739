package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.ui.screens.profile.LicenceDetailUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Open-source licence detail: loads one attribution's licence text. */
class OpenSourceLicenceDetailViewModel(spdxId: String, val load: () -> String) : ViewModel() {
    val state = MutableStateFlow(LicenceDetailUi())
    init {
        viewModelScope.launch {
            // Read and parse off the main thread.
            val detail = withContext(Dispatchers.Default) { LicenceDetailUi.from(load(), spdxId) }
            // Published from viewModelScope; clearing the view model cancels the work, so nothing
            // is published after that.
            state.value = detail
        }
    }

    companion object
}
