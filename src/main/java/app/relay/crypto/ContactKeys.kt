/*
 * Holds a contact's id with its ed25519 and curve25519 key strings.
 */
package app.relay.crypto

data class ContactKeys(
    val contactId: String,
    val ed25519: String,
    val curve25519: String,
)
