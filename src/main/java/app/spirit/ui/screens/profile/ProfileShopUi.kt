/*
 * Shop section state; every field has a default, so ProfileShopUi() gives an empty, idle shop.
 */
package app.spirit.ui.screens.profile

import app.spirit.ui.screens.services.ListingCardUi

data class ProfileShopUi(
    val handle: String? = null,
    val listings: List<ListingCardUi> = emptyList(),
    val loading: Boolean = false,
    val unavailable: Boolean = false,
)
