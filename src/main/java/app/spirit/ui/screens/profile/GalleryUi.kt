/*
 * Gallery screen state: tiles, filter, photo and video counts with limits defaulting to 20 and 6,
 * notice and error.
 */
package app.spirit.ui.screens.profile

data class GalleryUi(
    val title: String,
    val owner: Boolean,
    val tiles: List<app.spirit.ui.screens.profile.GalleryTileUi>,
    val filter: GalleryFilterUi,
    val photos: Int,
    val videos: Int,
    val maxPhotos: Int = 20,
    val maxVideos: Int = 6,
    val available: Boolean,
    val breachNotice: Boolean,
    val error: String?
)
