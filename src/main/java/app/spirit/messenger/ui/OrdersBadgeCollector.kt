/*
 * Collector of order changes for the services home screen: on each change it re-reads the orders
 * and sets the orders badge (how many orders have news, null while there are none) and whether any
 * order is disputed. A failed read leaves the badge as it was.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.PhoneOrders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class OrdersBadgeCollector(
    private val scope: CoroutineScope,
    private val model: ServicesHomeViewModel,
    private val orders: PhoneOrders,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val all = runCatching { orders.orders() }.getOrNull() ?: return
        model.state.update { s ->
            s.copy(ordersAction = all.count { it.unread }.takeIf { all.isNotEmpty() }, hasDisputes = all.any { it.disputed })
        }
    }
}

/** The name the optimizer gave this class, as the hub that builds it spells it. */
typealias `ConversationViewModel$5$1$1` = OrdersBadgeCollector
