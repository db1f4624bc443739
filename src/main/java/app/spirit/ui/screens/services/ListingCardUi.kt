/*
 * Summary of one listing for a card: display strings, an availability flag, an optional thumbnail
 * bitmap and a separate photo flag.
 */
package app.spirit.ui.screens.services

import androidx.compose.ui.graphics.AndroidImageBitmap

data class ListingCardUi(
    val id: String,
    val title: String,
    val shopHandle: String,
    val place: String?,
    val price: String,
    val available: Boolean,
    val thumbnail: AndroidImageBitmap?,
    val photo: Boolean,
)
