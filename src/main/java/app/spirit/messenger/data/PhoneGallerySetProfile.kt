/*
 * Cleans the display name and bio, writes them and the visibility flags into settings, refreshes
 * the shop and then reports whether any public content may have changed.
 */
package app.spirit.messenger.data

import app.spirit.identity.GalleryText
import app.spirit.identity.GalleryVisibility

/** Set display name, bio, and which fields readers see. */
suspend fun PhoneGallery.setProfile(
    displayName: String?,
    bio: String?,
    nameVisibility: GalleryVisibility,
    bioVisibility: GalleryVisibility,
    showShop: Boolean,
) {
    // A null or blank name becomes null, which clears the stored name. A name that
    // GalleryText.clean rejects throws instead of being saved.
    val cleanName = displayName?.takeIf { it.isNotBlank() }?.let {
        GalleryText.clean(it, 40, false)
            ?: throw GalleryProblem("Display names can be up to 40 characters on one line.")
    }
    val cleanBio = bio?.takeIf { it.isNotBlank() }?.let {
        GalleryText.clean(it, 160, true)
            ?: throw GalleryProblem("Bios can be up to 160 characters.")
    }
    // Read before any setting is written, so a profile that goes from public to hidden still
    // reports a share change.
    val wasPublic = publicContent()
    settings.saveSetting("gallery_name", cleanName)
    settings.saveSetting("gallery_name_visibility", nameVisibility.wire)
    settings.saveSetting("gallery_bio", cleanBio)
    settings.saveSetting("gallery_bio_visibility", bioVisibility.wire)
    // Turning the shop off stores null rather than "0".
    settings.saveSetting("gallery_show_shop", if (showShop) "1" else null)
    refreshShop()
    changedShare(wasPublic || publicContent() || showShop)
}
