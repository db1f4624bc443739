/*
 * Holds a provider's handle, name and listings, starting in the loading state.
 */
package app.spirit.ui.screens.services

data class ProviderUi(
    val handle: String = "",
    val name: String = "",
    val listings: List<ListingCardUi> = emptyList(),
    val loading: Boolean = true,
    val unavailable: Boolean = false,
)
