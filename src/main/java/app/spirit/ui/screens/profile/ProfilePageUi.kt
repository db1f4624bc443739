/*
 * Immutable profile screen state grouping identity, gallery tiles and status flags, the shop
 * section, and photo and video caps.
 */
package app.spirit.ui.screens.profile

/**
 * Gallery loading and availability have no defaults, so every caller must set them.
 */
data class ProfilePageUi(
    val identity: ProfileIdentityUi,
    val tiles: List<GalleryTileUi> = emptyList(),
    val galleryLoading: Boolean,
    val galleryError: Boolean = false,
    val galleryAvailable: Boolean,
    val shop: ProfileShopUi = ProfileShopUi(),
    val maxPhotos: Byte = 20,
    val maxVideos: Byte = 6,
)
