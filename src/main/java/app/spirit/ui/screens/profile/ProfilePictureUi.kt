/*
 * Immutable state for editing a profile picture: the username, an optional bitmap, avatar-studio
 * flags, and busy and error status.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.AndroidImageBitmap

data class ProfilePictureUi(
    val username: String,
    val photo: AndroidImageBitmap?,
    val fromAvatarStudio: Boolean,
    val avatarStudio: Boolean,
    val busy: Boolean,
    val error: String?,
)
