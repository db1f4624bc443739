/*
 * Keeps the scanner screen's state in one private flow. Finish sets the outcome message and tone
 * and marks the scan finished, while permission results change only the permission flag.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.Messenger
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.screens.contacts.ScanUiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** The scanner's state: the camera permission, the last ignored scan and the outcome notice. */
internal class ScanViewModel(
    internal val contacts: Messenger,
    val contactId: String?,
) : ViewModel() {
    private val scope = viewModelScope
    /**
     * When a contact id is given, the state starts from ScanUiState(null, false) rather than the
     * default values.
     */
    internal val state = MutableStateFlow(if (contactId == null) ScanUiState() else ScanUiState(cameraAllowed = null, busy = false))
    internal var lastIgnored: String? = null

    fun finish(message: String, tone: SpiritNoticeTone) = state.update {
        it.copy(message = message, tone = tone, finished = true)
    }

    fun onCameraPermission(granted: Boolean) = state.update { it.copy(cameraAllowed = granted) }
}
