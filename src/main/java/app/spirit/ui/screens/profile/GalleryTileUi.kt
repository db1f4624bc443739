/*
 * Display data for one gallery tile: media kind, optional duration label and thumbnail, and
 * visibility flags.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.AndroidImageBitmap

data class GalleryTileUi(
    val id: String,
    val video: Boolean,
    val durationLabel: String?,
    val `protected`: Boolean,
    val everyone: Boolean,
    val thumb: AndroidImageBitmap?
)
