/*
 * Keeps a phone wallet's on/off status, settings, balance and activity in one state flow for the
 * wallet screen. Construction starts a collector on the wallet's change stream and also calls
 * refresh. Both paths end in reload, which queries the wallet through wallet.io and writes
 * everything in a single state update. Activity entries become a title and a status line through
 * an extension on the engine's activity type.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.PhoneWallet
import app.spirit.ui.screens.wallet.WalletActivityUi
import app.spirit.ui.screens.wallet.WalletUiState
import app.spirit.ui.screens.wallet.cedis
import app.spirit.ui.screens.wallet.st
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The wallet screen's data: the balance, the settings and the activity read from the
 * wallet, reloaded whenever the wallet reports a change.
 *
 * Settings and balance are fetched separately, and a failure in either one leaves
 * that part at its fallback instead of failing the whole reload.
 */
class WalletViewModel(val wallet: PhoneWallet) : ViewModel() {
    val scope = viewModelScope

    /**
     * The screen shows these constructor values, with loading true, until the first reload
     * finishes.
     */
    val state = MutableStateFlow(
        WalletUiState(true, false, 0L, 0L, 0L, 72L, true, false, emptyList(), null, false, false)
    )

    init {
        // Any change to the wallet triggers a reload.
        scope.launch {
            // Collection lasts as long as the view model's scope, and refresh launches reload
            // separately, so reloads may overlap. The last state update to land wins.
            wallet.changes.collect { reload() }
        }
        refresh()
    }

    fun onTurnOnDismissed() = state.update { it.copy(confirmingOn = false) }

    /**
     * Pull the balance, the settings, and the activity again.
     */
    fun refresh() {
        // The wallet is synced first, so open operations (a redemption being sent) move on.
        scope.launch { runCatching { wallet.sync() }; reload() }
    }

    private suspend fun reload() {
        // isOn is outside runCatching, so a failure here stops the reload before state changes.
        val on = wallet.isOn()

        // Each of these keeps its own failure: a number that fetched OK is still shown
        // when the other one could not be reached.
        val settings = runCatching { wallet.io { wallet.engine.settings() } }.getOrNull()
        val balance = runCatching { wallet.io { wallet.engine.balance() } }.getOrNull()

        // A missing balance zeroes the amounts, but missing settings keep the previous waitHours
        // and testMode.
        state.update { s ->
            s.copy(
                loading = false,
                on = on,
                total = balance?.total ?: 0L,
                redeemable = balance?.redeemable ?: 0L,
                maturing = (balance?.maturing ?: 0L) + (balance?.ready ?: 0L),
                waitHours = settings?.waitHours ?: s.waitHours,
                testMode = settings?.testMode ?: s.testMode,
                busy = (balance?.busy == true),
                activity = wallet.activities().map { it.toActivityUi() },
            )
        }
    }

    /** Describes a wallet activity entry in words for display. */
    private fun WalletEngine.Activity.toActivityUi(): WalletActivityUi {
        val title: String
        val status: String
        // Any kind other than "purchase" is shown as a redemption.
        if (kind == "purchase") {
            title = "Bought ${st(amount)}"
            // An unlisted purchase state falls through to the reversed message.
            status = when (this.state) {
                "awaiting_payment" -> "Waiting for the payment"
                "issuing" -> "Adding your credit…"
                "done" -> "Added to your wallet"
                "failed" -> "The payment didn't go through"
                else -> "The payment was reversed"
            }
        } else {
            title = "Redeemed ${st(amount)}"
            // Unlisted states show the credit as returned, and a null net shows as zero cedis.
            status = when (this.state) {
                "accepted", "submitting", "sent" -> "Being sent to ${maskedName ?: "mobile money"}"
                "succeeded" -> "Sent: ${cedis(net ?: 0L)} received"
                "refunding" -> "Didn't go through: returning your credit…"
                else -> "Didn't go through: the full amount is back in your wallet"
            }
        }
        return WalletActivityUi(id, title, status)
    }

}
