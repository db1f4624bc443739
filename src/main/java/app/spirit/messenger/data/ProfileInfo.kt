package app.spirit.messenger.data

/** The user's profile details. */
data class ProfileInfo(
    /** The user name. */
    val username: String,
    /** The fingerprint. */
    val fingerprint: String,
    /** Whether the profile is discoverable. */
    val discoverable: Boolean,
)
