/*
 * Immutable seller dashboard state whose defaults start loading, with no earnings, open orders or
 * rating.
 */
package app.spirit.ui.screens.services

data class SellerDashboardUi(
    val loading: Boolean = true,
    val earnings: EarningsUi? = null,
    val open: List<DashboardRowUi> = emptyList(),
    val ratingAverage: String? = null,
    val ratingCount: Long = 0,
    val error: String? = null,
)
