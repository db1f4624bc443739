/*
 * The wallet, buy, redeem and call-diagnostics work the bound route actions launch: turning the
 * wallet on or off, the PIN-gated buy and redeem steps, and the call checks.
 */
package app.spirit.messenger.variant

import app.spirit.identity.WalletClient
import app.spirit.messenger.calls.Calls
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.ui.BuyViewModel
import app.spirit.messenger.ui.CallDiagnosticsViewModel
import app.spirit.messenger.ui.RedeemViewModel
import app.spirit.messenger.ui.RedeemViewModelOnCheck5
import app.spirit.messenger.ui.WalletViewModel
import app.spirit.messenger.ui.refresh
import app.spirit.ui.screens.wallet.BuyUiState
import app.spirit.ui.screens.wallet.RedeemStep
import app.spirit.ui.screens.wallet.RedeemUiState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

/** Turns the wallet on; the wallet's change signal reloads the screen. */
internal suspend fun WalletViewModel.turnOnTransacting() {
    state.update { it.copy(busy = true, error = null) }
    try {
        wallet.syncSettings(true)
        state.update { it.copy(busy = false, on = true, offRefused = false) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.update { it.copy(busy = false, error = e.message ?: "The wallet couldn't be turned on.") }
    }
}

/** Freezes (turns off) or unfreezes the wallet; turning off is refused while value is held. */
internal suspend fun WalletViewModel.toggleFrozen(frozen: Boolean) {
    state.update { it.copy(busy = true, error = null) }
    try {
        val done = wallet.syncSettings(!frozen)
        state.update { it.copy(busy = false, on = if (done) !frozen else it.on, offRefused = frozen && !done) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        state.update { it.copy(busy = false, error = e.message ?: "The wallet setting couldn't be changed.") }
    }
}

/** The PIN-confirmed buy of [amount] minor units, from the state [s] seen at the tap. */
internal suspend fun BuyViewModel.check(s: BuyUiState, amount: Long) = RedeemViewModelOnCheck5(amount).buy(s, this)

/** Fetches the quote and recipient for redeeming [minor] units, from the state [s] seen at the tap. */
internal suspend fun RedeemViewModel.check(minor: Long, s: RedeemUiState) = RedeemViewModelOnCheck5(minor).redeem(this, s)

/** Confirms the app PIN typed in [s], then sends the redemption [quote] to [recipient]. */
internal suspend fun RedeemViewModel.confirm(quote: WalletClient.Quote, s: RedeemUiState, recipient: WalletClient.Recipient) {
    val pin = s.pin.toCharArray()
    val result = try { lock.confirmPin(pin) } finally { pin.fill('\u0000') }
    when (result) {
        PinCheckResult.Ok -> try {
            wallet.locked { wallet.engine.redeem(quote, recipient) }
            this.quote = null
            this.recipient = null
            state.update { it.copy(step = RedeemStep.Sent, pin = "", pinError = null, busy = false, error = null) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.update { it.copy(step = RedeemStep.Confirm, pin = "", busy = false, error = e.message ?: "The redemption couldn't be sent.") }
        }
        is PinCheckResult.Wrong -> state.update { it.copy(pin = "", pinError = "Wrong PIN", busy = false) }
        is PinCheckResult.Wait -> state.update { it.copy(pin = "", pinError = "Too many tries. Wait a moment.", busy = false) }
        PinCheckResult.Wiped -> state.update { it.copy(busy = false) }
    }
}

/** Runs the echo test, then reads the call readings again, its own first. */
internal suspend fun CallDiagnosticsViewModel.runEchoTest() {
    state.update { it.copy(loading = true) }
    runCatching { Calls.coordinator?.echoTest() }.onFailure { if (it is CancellationException) throw it }
    refresh()
}

/** Runs the signalling check on the live connection and the relay, then reads the call readings again. */
internal suspend fun CallDiagnosticsViewModel.runSignalingProbe() {
    state.update { it.copy(loading = true) }
    runCatching { Calls.coordinator?.signalingProbe() }.onFailure { if (it is CancellationException) throw it }
    refresh()
}
