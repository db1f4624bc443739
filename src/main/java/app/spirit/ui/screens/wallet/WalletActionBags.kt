package app.spirit.ui.screens.wallet

/**
 * The Buy flow's callbacks: leave the flow, the PIN overlay's edit, confirm and dismiss, the amount
 * chosen and the way on to the PIN, and the progress panel's four.
 */
class BuyActions(
    val onBuyBack: () -> Unit,
    val onPinChange: (String) -> Unit,
    val onPinConfirm: () -> Unit,
    val onPinDismiss: () -> Unit,
    val onAmount: (Long) -> Unit,
    val onContinue: () -> Unit,
    val onOpenPage: () -> Unit,
    val onDone: () -> Unit,
    val onCheckAgain: () -> Unit,
    val onTryLater: () -> Unit,
)

/**
 * The Redeem flow's ten callbacks, in the order the route passes them: the amount, number and
 * network fields, check and confirm of the quote, edit, the PIN overlay's three, and leaving.
 */
class RedeemActions(
    val onAmount: (String) -> Unit,
    val onNumber: (String) -> Unit,
    val onNetwork: (String) -> Unit,
    val onCheck: () -> Unit,
    val onConfirm: () -> Unit,
    val onEdit: () -> Unit,
    val onPinChange: (String) -> Unit,
    val onPinConfirm: () -> Unit,
    val onPinDismiss: () -> Unit,
    val onRedeemBack: () -> Unit,
)
