/*
 * Describes a looked-up user: whether they are already a contact or requested, plus an optional
 * profile.
 */
package app.spirit.ui.screens.contacts

import app.spirit.ui.screens.profile.ContactGalleryUi

data class FoundContactUi(
    val username: String,
    val alreadyContact: Boolean,
    val requestSent: Boolean,
    val profile: ContactGalleryUi?,
)
