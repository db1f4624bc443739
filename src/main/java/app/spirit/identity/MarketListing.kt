package app.spirit.identity

/** One listing in the public catalogue. */
data class MarketListing(
    val id: String,
    val version: Long,
    val shop: MarketShopRef,
    val title: String,
    val category: String,
    val description: String,
    val price: Long,
    val deliveryType: String,
    val deliveryDays: Int,
    val area: String?,
    val radiusKm: Int?,
    val media: ArrayList<String>,
    val available: Boolean,
    /** The listing's video, or `null` where it has none. */
    val video: ListingVideo?,
    /** Where this listing's reviews are found; `null` when absent. */
    val reviewKey: ReviewKey?,
    /** The listing's rating, if any. */
    val rating: ListingRating?,
    /** The day the listed version was signed; `null` when unknown. */
    val listedDay: Long?,
)
