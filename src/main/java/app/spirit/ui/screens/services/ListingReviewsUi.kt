package app.spirit.ui.screens.services

/** Aggregate + reviews for one listing. */
data class ListingReviewsUi(
    val average: String?,
    val count: Long,
    val items: List<ReviewItemUi>,
)
