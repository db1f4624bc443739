/*
 * Holds what a contact's gallery screen shows: profile text, cover, optional shop handle, tiles
 * and media counts.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.ImageBitmap

import java.util.ArrayList

data class ContactGalleryUi(
    val displayName: String?,
    val bio: String?,
    val cover: ImageBitmap?,
    val shopHandle: String?,
    val tiles: ArrayList<GalleryTileUi>,
    val photos: Int,
    val videos: Int,
)
