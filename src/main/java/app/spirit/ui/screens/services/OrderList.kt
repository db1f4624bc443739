/*
 * A plain list of orders, one row each with its price and state; tapping a row opens that order.
 * PinChooserLambda6 puts it in a lazy list as one item.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.spirit.identity.OrderView
import app.spirit.ui.components.SpiritListRow

/** The orders [orders] in their order; [onOpenOrder] gets the id of the tapped one. */
@Composable
fun OrderList(orders: List<OrderView>, onOpenOrder: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        for (order in orders) {
            SpiritListRow(
                "Order ${order.id}",
                subtitle = "${order.price.ghs()} · ${order.state.lowercase().replace('_', ' ')}",
                onClick = { onOpenOrder(order.id) },
            )
        }
    }
}
