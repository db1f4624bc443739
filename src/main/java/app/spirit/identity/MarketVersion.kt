package app.spirit.identity

/** What one version of a shop listing says, with its review state. */
data class MarketVersion(
    val version: Long, val review: String,
    val title: String, val category: String, val description: String,
    val price: Long, val deliveryType: String, val deliveryDays: Int,
    val area: String?, val radiusKm: Int?,
    val media: List<String>, val video: ListingVideo?,
)
