/*
 * Checks the purchase status every five seconds, up to 36 times (three minutes). It returns as
 * soon as check(poll = true) reports true; otherwise a purchase still at Funding or Confirming
 * moves to Slow.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.wallet.BuyStep
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun BuyViewModel.pollBuyStatus() {
    // Poll every 5s for up to 3 minutes.
    repeat(36) {
        delay(5_000)
        // Any step other than Funding or Confirming is left as it is.
        if (check(poll = true)) return
    }
    // Nothing arrived in time: move a purchase that is still waiting to the slow state.
    state.update { current ->
        if (current.step == BuyStep.Funding || current.step == BuyStep.Confirming) {
            current.copy(step = BuyStep.Slow)
        } else {
            current
        }
    }
}

/** One status check from the background poll, which keeps the loader as it is. */
internal suspend fun BuyViewModel.check(poll: Boolean): Boolean = check(showingLoader = poll)
