/*
 * Holds the restore flow's state in separate flows for sign-in, restore progress, PIN setup, the
 * current step and completion. It also keeps a prepared restore whose cipher is closed when the
 * view model is cleared. The chooser request is built so that both of its callbacks write into the
 * PIN flow.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.RestorePreparation
import app.spirit.ui.screens.login.LoginUiState
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import app.spirit.ui.screens.onboarding.RestoreProgressUiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update


/** The restore flow's state: sign-in, restore progress and the device PIN. */
internal class RestoreViewModel(
    internal val setup: AppSession,
) : ViewModel() {
    internal val scope = viewModelScope
    internal val login = MutableStateFlow(LoginUiState("", "", false, null, null, null))
    internal val progress = MutableStateFlow(RestoreProgressUiState())
    internal val pin = MutableStateFlow(PinSetupUiState(purpose = PinPurpose.Restore))
    internal val step = MutableStateFlow(0)
    internal val done = MutableStateFlow(false)
    /** Runs the choose-and-confirm steps on the PIN state. */
    internal val chooser = PinChooser(PinPurpose.Restore, { pin.value }, { pin.value = it })

    /** The prepared restore; its cipher is released in [onCleared]. */
    internal var ready: RestorePreparation.Ready? = null

    /** Back from the PIN step: the prepared backup is let go and sign-in starts over. */
    internal fun onPinBack() {
        runCatching { ready?.cipher?.close() }
        ready = null
        pin.value = PinSetupUiState(purpose = PinPurpose.Restore)
        login.update { it.copy(isSubmitting = false) }
        step.value = 0
    }

    public override fun onCleared() {
        // runCatching keeps a failing close from escaping onCleared. Ready is nulled afterward in
        // every case, so the released preparation is never reused.
        runCatching { ready?.cipher?.close() }
        ready = null
    }
}
