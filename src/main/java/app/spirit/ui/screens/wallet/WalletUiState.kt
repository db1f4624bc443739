package app.spirit.ui.screens.wallet

/** The wallet surface: balances, the on/off switch, the activity feed and a busy flag. */
data class WalletUiState(
    val loading: Boolean,
    val on: Boolean,
    val total: Long,
    val redeemable: Long,
    val maturing: Long,
    val waitHours: Long,
    val testMode: Boolean,
    val busy: Boolean,
    val activity: List<WalletActivityUi>,
    val error: String?,
    val confirmingOn: Boolean,
    val offRefused: Boolean,
)
