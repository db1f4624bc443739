/*
 * Pairs an avatar candidate's index with its image, which may be null.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.ImageBitmap

data class AvatarCandidateUi(
    val index: Int,
    val image: ImageBitmap?,
)
