/*
 * Carries one contact's id and username with its verified and waiting-for-accept flags.
 */
package app.spirit.ui.screens.contacts

data class ContactRowUi(
    val contactId: String,
    val username: String,
    val verified: Boolean,
    val waitingForAccept: Boolean,
)
