/*
 * Holds a label and a count and draws one StepLine row from them when invoked.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.runtime.Composable

/**
 * Both values are passed to StepLine unchanged, in the same order.
 */
private class PaymentProgressLambda10(
    private val text: String,
    private val count: Int,
) {
    @Composable
    operator fun invoke() {
        StepLine(text, count)
    }
}
