/*
 * Immutable snapshot of the services home screen: capability groups, search query and hits, recent
 * hits, sort order, and shop and dispute flags.
 */
package app.spirit.ui.screens.services

/**
 * No field has a default, so every construction must supply all fourteen values.
 */
data class ServicesHomeState(
    val loading: Boolean,
    val updating: Boolean,
    val error: String?,
    val groups: List<ServiceGroupUi>,
    val selectedGroup: String?,
    val query: String,
    val searching: Boolean,
    val results: List<ListingCardUi>,
    val recentOn: Boolean,
    val recent: List<String>,
    val hasShop: Boolean,
    val ordersAction: Int?,
    val hasDisputes: Boolean,
    val sort: MarketSort,
)
