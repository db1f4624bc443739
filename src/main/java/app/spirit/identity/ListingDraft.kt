/*
 * Holds the fields of a listing draft, with optional area, radius and video.
 */
package app.spirit.identity

data class ListingDraft(
    val title: String,
    val category: String,
    val description: String,
    val price: Long,
    val deliveryType: String,
    val deliveryDays: Int,
    val area: String?,
    val radiusKm: Int?,
    val media: List<Any?>,
    val video: ListingVideo? = null,
)
