/*
 * Holds the profile editor's state: name, bio and cover, each paired with its own visibility, plus
 * shop display and save progress.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.ImageBitmap

data class EditProfileUi(
    val displayName: String,
    val nameVisibility: GalleryVisibilityUi,
    val bio: String,
    val bioVisibility: GalleryVisibilityUi,
    val cover: ImageBitmap?,
    val coverVisibility: GalleryVisibilityUi,
    val shopHandle: String?,
    val showShop: Boolean,
    val busy: Boolean,
    val error: String?,
    val saved: Boolean,
)
