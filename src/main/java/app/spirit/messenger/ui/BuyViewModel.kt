/*
 * Runs the purchase part of the wallet's Buy screen and keeps its UI state in one flow. On
 * creation it loads currency, preset amounts, limits and payment methods from the wallet. When the
 * user returns from checkout, check syncs the wallet and reads the purchase's state from local
 * activity to pick the next step; a purchase that is still pending hands off to a background poll.
 * The finish, holdStep and show methods share stepSince so that each spinner step stays visible
 * for at least minStepMs before the screen moves on.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PhoneWallet
import app.spirit.ui.screens.wallet.BuyStep
import app.spirit.ui.screens.wallet.BuyUiState
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.spirit.messenger.data.awaitPurchase
import app.spirit.messenger.data.currency
import app.spirit.messenger.data.isConnected
import app.spirit.messenger.data.rates
import app.spirit.messenger.data.refreshPublic
import app.spirit.messenger.data.refreshRates
import app.spirit.messenger.ui.WalletViewModelsKt.walletMessage

/**
 * Drives the Buy wallet flow and owns its own coroutine [scope]. Returning to the app
 * runs a one-shot [check], then backgrounded polling while the purchase is still pending.
 */
class BuyViewModel(
    internal val wallet: PhoneWallet,
    internal val lock: AppSession,
    internal val openUrl: (String) -> Unit,
) : ViewModel() {

  /**
   * A null id makes check report the purchase as settled, so no polling starts.
   */
  internal var purchaseId: String? = null
  internal var checkoutUrl: String? = null
  /**
   * The background poll job. The cancel calls in check compare it to the running Job so a check
   * inside the poll does not cancel itself.
   */
  private var poll: Job? = null
  /**
   * Written only by show and read by holdStep, so it always measures from the last step change.
   */
  private var stepSince = 0L
  internal val clock = System::currentTimeMillis

  // Minimum time a spinner step stays on screen, in milliseconds.
  private val minStepMs = 1000

  /**
   * This is viewModelScope, so every job launched here ends when the ViewModel is cleared.
   */
  internal val scope = viewModelScope
  internal val state =
      MutableStateFlow(
          BuyUiState(
              listOf(1000L, 2500L, 5000L, 10000L, 20000L, 50000L),
              null,
              200L,
              50000L,
              BuyStep.Choose,
              "",
              null,
              false,
              true,
              null,
              listOf("mobile_money"),
          )
      )

  /**
   * Empty wallet values fall back to the GHS currency, the initial presets and mobile_money, so
   * the screen always has amounts and a method to offer.
   */
  init {
    scope.launch {
      wallet.refreshPublic()
      wallet.refreshRates()
      state.update {
        it.copy(
            currency = wallet.currency.ifEmpty { "GHS" },
            presets = wallet.rates.presetMinor.ifEmpty { it.presets },
            minMinor = wallet.rates.minMinor,
            capMinor = wallet.rates.capMinor,
            methods = wallet.rates.methods.ifEmpty { listOf("mobile_money") },
            available = wallet.isConnected,
        )
      }
    }
  }

  /**
   * One-shot check of the current purchase id against the synced wallet activity.
   * Returns true if this call settles Buy; false lets backgrounded polling run.
   */
  internal suspend fun check(showingLoader: Boolean): Boolean {
    val id = purchaseId ?: return true
    if (!showingLoader) state.update { it.copy(checking = true, checkingStatus = null) }
    // Runs beside sync and is cancelled as soon as sync returns, whatever sync's outcome.
    val poll = scope.launch { wallet.awaitPurchase(id) { } }
    var error: Throwable? = null
    try {
      wallet.sync()
    } catch (thrown: Throwable) {
      error = thrown
    }
    poll.cancel()
    val finished = wallet.activities().firstOrNull { it.id == id }
    when (finished?.state) {
      "failed", "reversed" -> { // settled as failed: show the outcome now
        // Stop the background poll unless this check is running inside it.
        this.poll?.takeIf { it != coroutineContext[Job] }?.cancel()
        finish(BuyStep.Failed)
        return true
      }
      "done" -> {
        this.poll?.takeIf { it != coroutineContext[Job] }?.cancel()
        finish(BuyStep.Done)
        return true
      }
      "issuing" -> {
        // Still being issued: move to the funding spinner and keep polling.
        if (state.value.step != BuyStep.Funding) { holdStep(); show(BuyStep.Funding) }
        state.update { it.copy(checking = false) }
        return false
      }
    }
    if (!showingLoader) { // no loader on screen: report the pending state
      val copy = error?.let(::walletMessage)
          ?: "Not confirmed yet. Finish the payment on Paystack's page, then check again."
      state.update { it.copy(checking = false, checkingStatus = copy) }
    }
    return false
  }

  /** Show the outcome once the minimum spinner dwell has elapsed. */
  private suspend fun finish(step: BuyStep) {
    when (step) {
      BuyStep.Done -> { // the minimum spinner dwell, before success
        // A success reached from Confirming or Slow first passes through Funding and then waits
        // again, so success appears only after at least two dwell periods, about 2000 ms.
        if (state.value.step == BuyStep.Confirming || state.value.step == BuyStep.Slow) { holdStep(); show(BuyStep.Funding) }
        if (state.value.step == BuyStep.Funding) holdStep()
      }
      else -> holdStep()
    }
    show(step) { it.copy(checking = false, dialog = null) }
  }

  /** Pad so a spinner is on screen ≥ [minStepMs] before [finish] moves on. */
  private suspend fun holdStep() {
    // For example, with stepSince at 10000 and clock at 10300, remaining is 700 and the call waits
    // 700 ms. If a second has already passed, remaining is zero or less and there is no wait.
    val remaining = minStepMs - (clock() - stepSince)
    if (remaining > 0) delay(remaining)
  }

  /** Set the step, apply [update], and stamp the entry time. */
  internal fun show(step: BuyStep, update: (BuyUiState) -> BuyUiState = { it }) {
    state.update { update(it.copy(step = step)) }
    stepSince = clock()
  }

  /** Resume from checkout: one [check] behind the loader, then poll while still pending. */
  fun onReturned() {
    scope.launch {
      // This sets the loader here, so check is called with showingLoader true and skips its own
      // update.
      state.update { it.copy(checking = true, checkingStatus = null) }
      val settled = check(showingLoader = true)
      state.update { it.copy(checking = false) }
      if (!settled) startPolling()
    }
  }

  /** Slow path: one final [check]; a still-pending purchase moves from Confirming to Slow. */
  fun onReturnedSlow() {
    scope.launch {
      val step = state.value.step
      if (step == BuyStep.Slow || step == BuyStep.Failed) {
        show(BuyStep.Confirming)
      }
      val settled = check(showingLoader = false)
      // This is conditional because check may already have moved the step to Funding, and that
      // step must not be overwritten.
      if (!settled) state.update { if (it.step == BuyStep.Confirming) it.copy(step = BuyStep.Slow) else it }
    }
  }

  fun onPinDismiss() = state.update { it.copy(step = BuyStep.Choose, pin = "") }

  /** Backgrounded poll for the pending purchase, replacing any earlier one. */
  internal fun startPolling() {
    // Cancelling the earlier poll first keeps only one poll running.
    poll?.cancel()
    poll = scope.launch {
      wallet.awaitPurchase(purchaseId ?: return@launch) { settled ->
        scope.launch {
          when (settled?.state) {
            "done" -> { poll?.cancel(); finish(BuyStep.Done) }
            "failed", "reversed" -> { poll?.cancel(); finish(BuyStep.Failed) }
          }
        }
      }
    }
  }
}
