package app.spirit.ui.screens.wallet

/** The redemption screen's own state. [quote] is null when no quote is available. */
data class RedeemUiState(
    val redeemable: Long,
    val maturing: Long,
    val amountText: String,
    val number: String,
    val network: String,
    val quote: QuoteUi?,
    val maskedName: String?,
    val step: RedeemStep,
    val pin: String,
    val pinError: String?,
    val busy: Boolean,
    val testMode: Boolean,
    val error: String?,
    /** The balance is still loading. */
    val loading: Boolean = true,
    /** The note shown on the confirm step. */
    val narrative: String = "",
)
