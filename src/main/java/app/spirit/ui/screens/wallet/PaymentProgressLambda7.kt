/*
 * Forwards its list and two colours unchanged to StaticMark, in order, each time it is invoked.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * amount and amountDue are Color values here and fill StaticMark's two colour slots.
 */
private class PaymentProgressLambda7(
    private val list: List<String>,
    private val amount: Color,
    private val amountDue: Color,
) {
    @Composable
    operator fun invoke() {
        StaticMark(list, amount, amountDue)
    }
}
