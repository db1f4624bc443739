/*
 * Publishes the biometric unlock card as nullable state, where null hides the card. The card is
 * read from the session on creation and on refresh, and dismissing it or clearing the model
 * cancels a biometric setup on the session.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.relay.storage.PinGuard
import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.conversation.BiometricSettingUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the state of the biometric unlock setting.
 */
class BiometricSettingsViewModel(internal val lock: AppSession) : ViewModel() {
    internal val scope = viewModelScope

    val state = MutableStateFlow<BiometricSettingUi?>(null)

    /** The biometric setup still open, if any. */
    internal var ticket: PinGuard? = null

    init {
        refresh()
    }

    override fun onCleared() {
        // Cancels a setup still open when the screen goes away.
        if (ticket != null) {
            lock.cancelBiometricSetup()
        }
        ticket = null
    }

    /** Cancels any open setup and resets everything on the card but the on flag. */
    fun onDismiss() {
        ticket = null
        lock.cancelBiometricSetup()
        // The positional copy keeps on and blanks the other four fields, and a hidden card
        // stays null.
        state.update { it?.copy(it.on, null, "", null, false) }
    }

    /** Re-reads whether biometric is set up. */
    fun refresh() {
        val available = lock.biometricSupported()
        val biometric = lock.biometricKeys
        // A visible card keeps its other fields and only on is re-read, while a first read
        // starts from a blank card.
        state.value = when {
            // Hidden when the device can't enable biometric and none is set up.
            !available && !biometric.exists() -> null
            else -> (state.value ?: BiometricSettingUi(false, null, "", null, false)).copy(on = biometric.exists())
        }
    }
}
