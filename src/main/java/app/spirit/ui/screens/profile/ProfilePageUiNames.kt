/*
 * ProfilePageUi under the names the profile page's view model uses: loading and refreshing are
 * the gallery's loading flag, failed its error, available whether it is there, items its tiles and
 * avatar the identity's photo.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.ImageBitmap

fun ProfilePageUi(identity: ProfileIdentityUi, loading: Boolean, refreshing: Boolean, available: Boolean, avatar: ImageBitmap?): ProfilePageUi =
    ProfilePageUi(
        identity = if (avatar != null) identity.copy(photo = avatar) else identity,
        galleryLoading = loading || refreshing,
        galleryAvailable = available,
    )

fun ProfilePageUi.copy(
    identity: ProfileIdentityUi = this.identity,
    items: List<GalleryTileUi> = tiles,
    refreshing: Boolean = galleryLoading,
    failed: Boolean = galleryError,
    available: Boolean = galleryAvailable,
): ProfilePageUi = copy(identity = identity, tiles = items, galleryLoading = refreshing, galleryError = failed, galleryAvailable = available)
