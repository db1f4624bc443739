package app.spirit.identity

import kotlinx.serialization.Serializable

/** Status of an avatar generation job. */
@Serializable
data class AvatarJob(
    val id: String,
    val state: String,
    val styleId: String,
    val likeness: Int,
    val refineOf: String?,
    val createdAt: Long,
    val candidates: ArrayList<AvatarCandidate>,
    val error: String?,
    val creditRestored: Boolean,
)
