package app.spirit.identity

/** What the user asks to have generated. */
data class AvatarRequest(
    val styleId: String,
    val likeness: Int,
    val description: String,
    val photo: ByteArray?,
    val consent: Boolean,
    val refineOf: String?,
    val refineHint: String?,
    val candidateIndex: Int?,
) {
    /** Leaves the description and photo bytes out; only tells whether a photo is present. */
    override fun toString(): String = "AvatarRequest($styleId, $likeness, photo=${photo != null})"
}
