package app.spirit.ui.screens.wallet

import app.spirit.identity.WalletEngine

/**
 * Immutable buy-credits view state. [step] drives which page the screen
 * renders. [amount] is null until an amount is chosen. Money is minor-units
 * `Long`. [busy] marks a purchase in progress.
 */
data class BuyUiState(
    /** Preset packs offered on the amount step. */
    val presets: List<Long>,
    val amount: Long?,
    val feeBps: Long,
    val cap: Long,
    val step: BuyStep,
    val pin: String,
    val pinError: String?,
    val busy: Boolean,
    /** Exposed so the UI can show a test-mode badge. */
    val testMode: Boolean,
    val error: String?,
    /** Payment channels available for the purchase. */
    val paymentChannels: List<String>,
    /** Currency of the amounts, as the wallet names it. */
    val currency: String = "GHS",
    /** Smallest amount a purchase may be, in minor units. */
    val minMinor: Long = 0L,
    /** Whether the wallet service answered, so buying is offered. */
    val available: Boolean = true,
    /** A status check of the purchase is running. */
    val checking: Boolean = false,
    /** What the last status check found, when the purchase is not settled yet. */
    val checkingStatus: String? = null,
    /** The dialog shown over the step, if any. */
    val dialog: String? = null,
    /** The purchase being followed, as the wallet's activity lists it. */
    val activity: WalletEngine.Activity? = null,
    /** A purchase is being created (PinChooserLambda0 kinds 5 and 6 clear it). */
    val creating: Boolean = false,
    /** The delivery text as shown (kind 6 empties it). */
    val deliveryDisplay: String = "",
) {
    /** Charged total = requested + platform fee in basis points, rounded up (fee applied on top). */
    val charged: Long?
        get() = amount?.let { it + (it * feeBps + 9_999L) / 10_000L }
}
