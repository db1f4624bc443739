/*
 * Immutable state for the seller's listings screen; the defaults describe the first load, before
 * any shop, listings or error arrive.
 */
package app.spirit.ui.screens.services

data class MyListingsUi(
    val loading: Boolean = true,
    val shopHandle: String = "",
    val shopName: String = "",
    val suspended: Boolean = false,
    val suspensionNote: String = "",
    val listings: List<MyListingUi> = emptyList(),
    val error: String? = null,
    val busy: Boolean = false,
)
