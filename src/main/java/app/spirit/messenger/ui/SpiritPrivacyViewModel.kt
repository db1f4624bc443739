/*
 * Loads the stored Spirit Mode status into three state flows, then changes them locally when the
 * user picks a scope or toggles default protection. load runs once from init. chosen and
 * onProtectByDefault update UI state at once, and the toggle writes its value to the messenger in
 * the background.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.protectThemByDefault
import app.spirit.messenger.data.setProtectThemByDefault
import app.spirit.messenger.data.spiritModeEnabled
import app.spirit.messenger.data.spiritModeScope
import app.spirit.messenger.data.spiritRecoveryExists
import app.spirit.ui.screens.spiritmode.ProtectedDefaultsUi
import app.spirit.ui.screens.spiritmode.ProtectedMediaSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritPrivacyCardsUi
import app.spirit.ui.screens.spiritmode.SpiritScope

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** State for the Spirit Mode privacy settings. */
class SpiritPrivacyViewModel(
    val spirit: Messenger,
    private val setUpHere: suspend () -> Unit,
    private val recoveryNeeded: () -> Unit,
) : ViewModel() {
    internal val scope = viewModelScope
    /**
     * recoveryNeeded starts true, so a scope chosen before load finishes shows "Recovery needed".
     */
    val cards = MutableStateFlow(SpiritPrivacyCardsUi(spiritStatus = "Off", recoveryNeeded = true))
    val settings = MutableStateFlow(SpiritModeSettingsUi(SpiritScope.Off, setUp = false, note = null, recoveryNeeded = true))
    val protectedSettings = MutableStateFlow(ProtectedMediaSettingsUi(protectByDefault = true, defaults = ProtectedDefaultsUi()))

    init {
        load()
    }

    private fun load() {
        // Replaces the initial "Off" once the stored status has loaded.
        scope.launch {
            try {
                // An existing recovery record stops the load here: other settings are not read and
                // the card asks for setup.
                if (spirit.spiritRecoveryExists) {
                    cards.value = SpiritPrivacyCardsUi(spiritStatus = "Set up Spirit Mode on this phone", recoveryNeeded = true)
                    return@launch
                }
                val active = spirit.spiritModeEnabled
                // This local shadows the class field scope for the rest of the block.
                val scope = spirit.spiritModeScope
                val protectByDefault = spirit.protectThemByDefault
                protectedSettings.update { it.copy(protectByDefault = protectByDefault) }
                cards.value = SpiritPrivacyCardsUi(
                    spiritStatus = when {
                        !active -> "Off"
                        scope == SpiritScope.All -> "All Private Chats"
                        scope == SpiritScope.Selected -> "Selected Chats"
                        else -> "Off"
                    },
                    recoveryNeeded = false,
                    protectByDefault = protectByDefault,
                )
            } catch (e: Exception) {
                // Any failure while reading the stored settings falls back to the setup card with
                // recoveryNeeded true.
                cards.value = SpiritPrivacyCardsUi(spiritStatus = "Set up Spirit Mode on this phone", recoveryNeeded = true)
            }
        }
    }

    fun chosen(scope: SpiritScope, firstChatId: String?) {
        settings.update { it.copy(scope = scope) }
        cards.update {
            it.copy(
                spiritStatus = when {
                    // recoveryNeeded outranks the new scope: after the setup card loaded, choosing
                    // All still shows "Recovery needed".
                    it.recoveryNeeded -> "Recovery needed"
                    scope == SpiritScope.All -> "All Private Chats"
                    scope == SpiritScope.Selected -> "Selected Chats"
                    else -> "Off"
                },
            )
        }
    }

    fun onProtectByDefault(on: Boolean) {
        // The UI changes before the store write, and a failed write leaves the UI showing the new
        // value.
        cards.update { it.copy(protectByDefault = on) }
        // The protected-media screen follows the same toggle.
        protectedSettings.update { it.copy(protectByDefault = on) }
        scope.launch {
            try { spirit.setProtectThemByDefault(on) } catch (e: Throwable) {}
        }
    }
}
