/*
 * Holds a market category, its parent, its listing policy and optional price bounds.
 */
package app.spirit.identity

data class MarketCategory(
    val id: String,
    val parent: String?,
    @JvmField
    val name: String,
    val description: String,
    val group: String,
    val state: String,
    val newListings: Boolean,
    val policyMessage: String,
    val minPrice: Long?,
    val maxPrice: Long?,
)
