package app.spirit.ui.screens.wallet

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
) {
    /** Charged total = requested + platform fee in basis points, rounded up (fee applied on top). */
    val charged: Long?
        get() = amount?.let { it + (it * feeBps + 9_999L) / 10_000L }
}
