package app.spirit.messenger.data

import app.spirit.identity.ListingRating

/**
 * What a seller sees of their own shop: earnings, open items and, when available,
 * the [ListingRating].
 */
data class SellerDashboard(
    val earnings: Earnings,
    val open: List<Any?>,
    val rating: ListingRating?,
)
