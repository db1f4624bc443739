/*
 * Runs one of several UI actions, chosen by classId, on the bound receiver after casting it to the
 * view model that action needs. Quick state changes go through state.update. Longer work is
 * launched in the view model's own scope, so invoke returns at once: turning on transacting, buy
 * and redeem checks, confirmation and call diagnostics.
 */
package app.spirit.messenger.variant

import app.spirit.messenger.ui.BuyViewModel
import app.spirit.messenger.ui.CallDiagnosticsViewModel
import app.spirit.messenger.ui.RedeemViewModel
import app.spirit.messenger.ui.WalletViewModel
import app.spirit.ui.screens.wallet.st

import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** A zero-argument action bound to a wallet, buy, redeem or call diagnostics view model; [classId] picks the action. */
class RouteAction(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val classId: Byte,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), Function0<Any?> {
    /**
     * The receiver must be of the type the chosen branch casts to, or the cast throws
     * ClassCastException.
     */
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> (receiver as WalletViewModel).state.update { it.copy(confirmingOn = true) }
            1 -> {
                val vm = receiver as WalletViewModel
                vm.state.update { it.copy(confirmingOn = false) }
                // The dialog is closed before the coroutine starts, so it stays hidden while
                // turnOnTransacting runs.
                vm.scope.launch { vm.turnOnTransacting() }
            }
            2 -> (receiver as WalletViewModel).onTurnOnDismissed()
            3 -> {
                val vm = receiver as WalletViewModel
                vm.scope.launch { vm.toggleFrozen(true) }
            }
            4 -> (receiver as WalletViewModel).refresh()
            // Buy flow
            5 -> {
                val vm = receiver as BuyViewModel
                // Moving to the PIN step needs an amount, and with none the call does nothing. The
                // PIN and its error are cleared so entry starts fresh.
                if (vm.state.value.amount != null) {
                    vm.state.update { it.copy(step = app.spirit.ui.screens.wallet.BuyStep.Pin, pin = "", pinError = null) }
                }
            }
            6 -> {
                val vm = receiver as BuyViewModel
                // The state is read before submitting is set, so check gets the values as they
                // were at the tap. A null amount returns before anything changes.
                val s = vm.state.value
                val amt = s.amount ?: return Unit
                vm.state.update { it.copy(busy = true) }
                vm.scope.launch { vm.check(s, amt) }
            }
            7 -> (receiver as BuyViewModel).onPinDismiss()
            8 -> {
                val vm = receiver as BuyViewModel
                vm.scope.launch { vm.onReturned() }
            }
            9 -> {
                val vm = receiver as BuyViewModel
                // Nothing opens when checkoutUrl is null.
                vm.checkoutUrl?.let { vm.openUrl(it) }
            }
            // Redeem flow
            10 -> (receiver as RedeemViewModel).onPinDismiss()
            11 -> {
                val vm = receiver as RedeemViewModel
                val s = vm.state.value
                // Blank or non-numeric text, including decimals such as "25.50", becomes 0 and
                // fails the first check. For example, "25" gives 2500, which is compared against
                // redeemable.
                val major = s.amountText.toLongOrNull() ?: 0L
                val minor = major * 100
                // Checks run in order and only the first failure is shown: a positive amount, then
                // the redeemable limit, then a number normaliseMomo accepts.
                val error = when {
                    minor <= 0 -> "Enter a whole amount."
                    minor > s.redeemable -> "You can redeem up to ${st(s.redeemable)} now."
                    app.spirit.identity.WalletClient.normaliseMomo(s.number) == null ->
                        "Check the mobile money number (for example 024 123 4567)."
                    else -> null
                }
                if (error != null) {
                    vm.state.update { it.copy(error = error) }
                } else {
                    vm.state.update { it.copy(busy = true, error = null) }
                    vm.scope.launch { vm.check(minor, s) }
                }
            }
            12 -> {
                val vm = receiver as RedeemViewModel
                vm.state.update { it.copy(step = app.spirit.ui.screens.wallet.RedeemStep.Pin, pin = "", pinError = null) }
            }
            13 -> {
                val vm = receiver as RedeemViewModel
                vm.state.update { it.copy(step = app.spirit.ui.screens.wallet.RedeemStep.Choose, error = null) }
            }
            14 -> {
                val vm = receiver as RedeemViewModel
                // Confirmation needs both a quote and a recipient. If either is null, the call
                // returns without setting submitting.
                val q = vm.quote ?: return Unit
                val recipient = vm.recipient ?: return Unit
                val s = vm.state.value
                vm.state.update { it.copy(busy = true) }
                vm.scope.launch { vm.confirm(q, s, recipient) }
            }
            15 -> {
                val vm = receiver as CallDiagnosticsViewModel
                vm.scope.launch { vm.runEchoTest() }
            }
            else -> {
                val vm = receiver as CallDiagnosticsViewModel
                vm.scope.launch { vm.runSignalingProbe() }
            }
        }
        return Unit
    }
}
