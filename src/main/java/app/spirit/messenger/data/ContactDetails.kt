package app.spirit.messenger.data

/**
 * Everything the contact details screen shows: name, safety number,
 * verification and key-change state, and the optional photo.
 */
data class ContactDetails(
    val username: String,
    val safetyNumber: String,
    val verified: Boolean,
    val keyChanged: Boolean,
    val photo: ByteArray?,
)
