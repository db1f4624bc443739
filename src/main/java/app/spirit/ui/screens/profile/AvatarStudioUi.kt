/*
 * Holds one read-only snapshot of the avatar studio screen: photo choice, style and likeness,
 * description, consent, generation progress, results, refinement and failure or error details.
 */
package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.ImageBitmap

/**
 * As a data class it gets structural equality and copy, so an updated state is made by copying
 * with only the changed fields.
 */
public data class AvatarStudioUi(
    val loading: Boolean,
    val unavailable: String?,
    val step: AvatarStep,
    val source: AvatarSource?,
    val photo: ImageBitmap?,
    val photoAllowed: Boolean,
    val noPhotoAllowed: Boolean,
    val styles: List<AvatarStyleUi>,
    val styleId: String?,
    val likeness: Int,
    val likenessLabel: String,
    val description: String,
    val suggestions: List<String>,
    val consent: Boolean,
    val allowance: String?,
    val canGenerate: Boolean,
    val generating: Boolean,
    val generatingLine: String,
    val results: List<AvatarCandidateUi>,
    val selected: Int?,
    val refining: Boolean,
    val refineHint: String,
    val failure: AvatarFailureUi?,
    val confirmingUse: Boolean,
    val done: Boolean,
    val error: String?,
    val supportCode: String?,
    val busy: Boolean,
)
