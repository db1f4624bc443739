/*
 * Holds the orders hub state, which starts as loading, with bought, sold, question and dispute
 * rows, optional earnings and an error.
 */
package app.spirit.ui.screens.services

data class OrdersHubUi(
    val loading: Boolean = true,
    val bought: List<OrderRowUi> = emptyList(),
    val sold: List<OrderRowUi> = emptyList(),
    val questions: List<OrderRowUi> = emptyList(),
    val earnings: EarningsUi? = null,
    val error: String? = null,
    val disputes: List<OrderRowUi> = emptyList(),
    val disputesOnly: Boolean = false,
)
