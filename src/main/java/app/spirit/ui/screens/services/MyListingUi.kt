/*
 * Describes one of the user's own listings for display: its text, tone, price and thumbnail, plus
 * flags for which management actions are allowed.
 */
package app.spirit.ui.screens.services

import androidx.compose.ui.graphics.ImageBitmap

data class MyListingUi(
    val id: String,
    val title: String,
    val status: String,
    val tone: ListingTone,
    val message: String?,
    val canEdit: Boolean,
    val canPause: Boolean,
    val canResume: Boolean,
    val canArchive: Boolean,
    val thumbnail: ImageBitmap?,
    val price: String?,
    val badge: String?,
    val photo: Boolean,
)
