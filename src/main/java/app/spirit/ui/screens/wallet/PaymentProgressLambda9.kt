/*
 * Draws ConfirmingMark with the stored flag each time it is invoked.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.runtime.Composable

private class PaymentProgressLambda9(
    private val confirming: Boolean,
) {
    @Composable
    operator fun invoke() {
        ConfirmingMark(confirming)
    }
}
