package app.spirit.messenger.data

/** Short summary of one contact. */
data class ContactSummary(
    val contactId: String,
    val username: String,
    val verified: Boolean,
    val established: Boolean,
)
