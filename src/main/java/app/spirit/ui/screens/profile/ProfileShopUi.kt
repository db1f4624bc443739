/*
 * Shop section state; every field has a default, so ProfileShopUi() gives an empty, idle shop.
 */
package app.spirit.ui.screens.profile

data class ProfileShopUi(
    val handle: String? = null,
    val listings: List<Any?> = emptyList(),
    val loading: Boolean = false,
    val unavailable: Boolean = false,
)
