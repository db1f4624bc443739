/*
 * Full detail state for one listing, combining display strings, photo bitmaps, order and policy
 * text, and optional video and review data.
 */
package app.spirit.ui.screens.services

import androidx.compose.ui.graphics.AndroidImageBitmap

/**
 * Each photo entry may be null on its own; available and orderable are separate flags, and
 * policyMessage and orderNote are always present.
 */
data class ListingDetailUi(
    val id: String,
    val title: String,
    val shopHandle: String,
    val shopName: String,
    val category: String,
    val place: String?,
    val price: String,
    val delivery: String,
    val description: String,
    val photos: List<AndroidImageBitmap?>,
    val available: Boolean,
    val policyMessage: String,
    val orderable: Boolean,
    val orderNote: String,
    val videoPoster: AndroidImageBitmap?,
    val videoLabel: String?,
    val reviews: ListingReviewsUi?,
    val shopId: String,
    val own: Boolean,
)
