/*
 * Builds the Orders hub state from the local ledger. Every value on PhoneOrders.changes triggers
 * reload, which reads all order summaries once, maps each one to a display row and sorts the rows
 * into bought, sold, question and dispute lists. Earnings are formatted alongside only when the
 * user has a shop and this is not the disputes variant. A failed reload is kept in state instead
 * of being thrown.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.OrderView
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.OrderSummary
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.syncOrders
import app.spirit.ui.screens.services.EarningsUi
import app.spirit.ui.screens.services.OrderRowUi
import app.spirit.ui.screens.services.OrdersHubUi
import app.spirit.ui.screens.services.ghs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Orders hub: what I bought, what I sold, questions and disputes, all from one read of the local ledger, plus the
 * seller's reserved/pending/available/disputed earnings.
 *
 * [disputesOnly] selects the disputes variant.
 */
class OrdersHubViewModel(
    val orders: PhoneOrders,
    val hasShop: suspend () -> Boolean,
    val disputesOnly: Boolean = false,
) : ViewModel() {
    val state = MutableStateFlow(OrdersHubUi())

    init {
        // Reload on start and on every ledger change. `changes` is a StateFlow, so its current value triggers the
        // first read.
        viewModelScope.launch {
            // Collection is sequential, and a StateFlow keeps only its latest value, so changes
            // that arrive during a reload lead to at most one more reload.
            orders.changes.collect { reload() }
        }
        // Opening the hub pulls the order chats, the shop's inboxes and new orders.
        viewModelScope.launch { runCatching { orders.syncOrders() } }
    }

    /** Re-read the ledger and earnings; publish a failure to the UI rather than crash. */
    suspend fun reload() {
        fun row(summary: OrderSummary): OrderRowUi {
            // A summary carries no full order, so the state line comes from a stand-in order holding only the
            // summary's own fields.
            val stateLine = if (summary.isEnquiry) {
                "Question"
            } else {
                val state = summary.state
                // A non-enquiry summary with no state yet shows a placeholder line instead of rule
                // text.
                if (state == null) {
                    "Updating…"
                } else {
                    // Only the summary's id, price and state reach this OrderView; the currency is
                    // fixed to GHS and the other fields are zero, empty or null.
                    OrderRules.stateText(
                        OrderView(
                            summary.id, "", "", 0L, summary.price, 0L, "GHS", state, 0L, "none",
                            null, null, null, null, null, emptyList(), null, null,
                        ),
                        summary.isSeller,
                    )
                }
            }
            return OrderRowUi(
                id = summary.id,
                title = summary.title,
                alias = summary.alias,
                status = stateLine,
                price = if (summary.isEnquiry) "" else summary.price.ghs(), // a question has no price
                unread = summary.unread,
            )
        }

        try {
            val all = orders.orders()
            // Earnings are read only for a shop owner, and never in the disputes variant.
            val earnings = if (!disputesOnly && hasShop()) orders.earnings() else null
            // The lists overlap: a summary goes into every list whose test it passes, so a
            // disputed enquiry with role buyer shows under bought, questions and disputes.
            state.value = OrdersHubUi(
                loading = false,
                bought = all.filter { it.role == "buyer" }.map { row(it) },
                sold = all.filter { it.role == "seller" }.map { row(it) },
                questions = all.filter { it.isEnquiry }.map { row(it) },
                earnings = earnings?.let {
                    // Disputed earnings of 0 become null, so the screen can leave that figure out.
                    EarningsUi(
                        reserved = it.reserved.ghs(),
                        pending = it.pending.ghs(),
                        available = it.available.ghs(),
                        disputed = if (it.disputed > 0) it.disputed.ghs() else null,
                    )
                },
                disputes = all.filter { it.disputed }.map { row(it) },
                disputesOnly = disputesOnly,
            )
        } catch (e: Exception) {
            // Only loading and failure change, so the lists from the last good reload stay on
            // screen.
            state.update { it.copy(loading = false, error = e.orderMessage()) }
        }
    }
}
