package app.spirit.identity

import kotlinx.serialization.Serializable

/** Avatar feature settings: available styles and likeness bands. */
@Serializable
data class AvatarConfig(
    val enabled: Boolean,
    val photoEnabled: Boolean,
    val noPhotoEnabled: Boolean,
    val assistEnabled: Boolean,
    val styles: List<AvatarStyle>,
    val likenessDefault: Int,
    val bands: List<AvatarLikeness.Band>,
    val candidates: Int,
)
