/*
 * Immutable state for adding or editing gallery media, holding remaining photo and video quotas,
 * chosen attachments, caption, visibility, protected-view timing, download permission, busy
 * progress and error.
 */
package app.spirit.ui.screens.profile

data class AddGalleryUi(
    val photosLeft: Int,
    val videosLeft: Int,
    val selected: List<MediaAttachment>,
    val visibility: GalleryVisibilityUi,
    val caption: String,
    val protectedView: Boolean,
    val viewSeconds: Int,
    val viewSecondsChoices: List<Int>,
    val allowDownload: Boolean,
    val videoAvailable: Boolean = true,
    val protectedAvailable: Boolean = true,
    val busy: Boolean,
    val progress: String?,
    val error: String?,
    val editing: Boolean,
)
