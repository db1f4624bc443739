/*
 * The choices made on the add-to-gallery screen for one item: who sees it, its caption, the
 * protected-view policy asked for and whether viewers may download it.
 */
package app.spirit.messenger.data

import app.spirit.identity.GalleryVisibility
import app.spirit.identity.ProtectedMediaPolicy

class GallerySettings(
    val visibility: GalleryVisibility,
    val caption: String?,
    val protectedPolicy: ProtectedMediaPolicy?,
    val allowDownload: Boolean,
)
