package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.AndroidImageBitmap

/** State of the gallery item viewer. */
data class GalleryViewerUi(
    val position: Int,
    val count: Int,
    val video: Boolean,
    val everyone: Boolean,
    val protected: Boolean,
    val caption: String?,
    val ownerName: String,
    val ownerPhoto: AndroidImageBitmap? = null,
    /** True when the file may be saved. */
    val allowDownload: Boolean,
    /** How long the item stays visible, in seconds. */
    val viewSeconds: Int?,
    /** The decoded image, or null when there is none yet. */
    val image: AndroidImageBitmap?,
    /** True while the image is still loading. */
    val loading: Boolean,
    val error: String?,
    /** True when the item belongs to the signed-in user. */
    val mine: Boolean,
    /** True while a removal is awaiting confirmation. */
    val confirmingRemove: Boolean,
    /** True while the removal request is in flight. */
    val busy: Boolean,
)
