/*
 * Keeps the redeem screen's state in one flow: creation loads the wallet balance into it, and
 * handlers change it with copy so other fields keep their values.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PhoneWallet
import app.spirit.ui.screens.wallet.RedeemStep
import app.spirit.ui.screens.wallet.RedeemUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedeemViewModel(
    val wallet: PhoneWallet,
    val lock: AppSession,
) : ViewModel() {

    val scope: CoroutineScope = viewModelScope
    /**
     * Starts at the Choose step, and update applies each change atomically.
     */
    val state = MutableStateFlow(
        RedeemUiState(0L, 0L, "", "", "MTN", null, null, RedeemStep.Choose, "", null, false, true, null)
    )
    var quote: WalletClient.Quote? = null
    var recipient: WalletClient.Recipient? = null

    init {
        scope.launch {
            // Both outcomes clear loading, so the screen never stays waiting; a failure without a
            // message gets fixed fallback text.
            runCatching { wallet.balance() as WalletEngine.Balance }.onSuccess { b ->
                state.update { it.copy(redeemable = b.redeemable, maturing = b.maturing, loading = false) }
            }.onFailure { e ->
                state.update { it.copy(loading = false, error = e.message ?: "Unable to load balance.") }
            }
        }
    }

    /** Dismissing the PIN prompt returns to the confirm step. */
    fun onPinDismiss() {
        // Clearing narrative means the confirm step shows no earlier text.
        state.update { it.copy(step = RedeemStep.Confirm, narrative = "") }
    }
}
