/*
 * The forms in which the Buy and Redeem view models change their screen state: the wallet's own
 * names for the purchase limits and settings (capMinor, methods, purchaseFeeBps, purchaseCap) and
 * the redeem recipient, each copied into the state field that holds it.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.wallet.BuyUiState
import app.spirit.ui.screens.wallet.QuoteUi
import app.spirit.ui.screens.wallet.RedeemStep
import app.spirit.ui.screens.wallet.RedeemUiState

/** The wallet's limits: [capMinor] is the state's cap and [methods] its payment channels. */
internal fun BuyUiState.copy(
    currency: String = this.currency,
    presets: List<Long> = this.presets,
    minMinor: Long = this.minMinor,
    capMinor: Long = this.cap,
    methods: List<String> = this.paymentChannels,
    available: Boolean = this.available,
): BuyUiState = copy(
    currency = currency, presets = presets, minMinor = minMinor, cap = capMinor,
    paymentChannels = methods, available = available,
)

/** The operator's purchase settings: [purchaseFeeBps] is the state's fee and [purchaseCap] its cap. */
internal fun BuyUiState.copy(
    purchaseFeeBps: Long = this.feeBps,
    purchaseCap: Long = this.cap,
    testMode: Boolean = this.testMode,
    paymentChannels: List<String> = this.paymentChannels,
): BuyUiState = copy(feeBps = purchaseFeeBps, cap = purchaseCap, testMode = testMode, paymentChannels = paymentChannels)

/** The confirm step of a redemption: [recipient] is the masked name shown for the number. */
internal fun RedeemUiState.copy(
    step: RedeemStep = this.step,
    quote: QuoteUi? = this.quote,
    recipient: String?,
    busy: Boolean = this.busy,
): RedeemUiState = copy(step = step, quote = quote, maskedName = recipient, busy = busy)
