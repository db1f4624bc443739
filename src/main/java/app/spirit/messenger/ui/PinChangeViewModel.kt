/*
 * Runs the change-PIN screen. PinChooser advances the entry steps against the shared state flow,
 * and once it returns both entries, onContinue hands them to AppSession.changePin and raises done
 * on success.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The change-PIN flow's state holder: [chooser] runs the choose-and-confirm steps, and [onContinue] stores the PIN once
 * both are entered.
 */
class PinChangeViewModel(
    val lock: AppSession,
    val purpose: PinPurpose,
) : ViewModel() {
    val scope: CoroutineScope = viewModelScope
    /**
     * Change opens at step 0 and every other purpose at step 1; the wipe setting is read once,
     * here.
     */
    val state = MutableStateFlow(
        PinSetupUiState(
            purpose = purpose,
            stage = if (purpose == PinPurpose.Change) 0 else 1,
            wipeAfterTen = lock.wipeAfterTenWrongPins(),
        ),
    )

    /** The screen observes this to leave once the PIN is stored. */
    val done = MutableStateFlow(false)

    /**
     * The chooser reads and writes this view model's state flow through these two lambdas.
     */
    val chooser = PinChooser(
        purpose,
        { state.value },
        { state.value = it },
    )

    /** Advance the two-step flow, storing the PIN once it is chosen and confirmed. */
    fun onContinue() {
        // Null means the steps are not finished yet, so nothing is stored.
        val pair = chooser.onContinue() ?: return
        val first = pair.first as CharArray
        val second = pair.second as CharArray
        state.update { it.copy(submitting = true, progress = "Securing your keys…") }
        scope.launch {
            try {
                lock.changePin(purpose, first, second)
                done.value = true
            } catch (e: Exception) {
                // Clearing working lets the user try again; done stays false.
                state.update { it.copy(submitting = false, progress = null, error = e.message) }
            }
        }
    }
}
