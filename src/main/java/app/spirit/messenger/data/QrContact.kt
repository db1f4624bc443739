package app.spirit.messenger.data

/** A decoded invite QR. */
data class QrContact(val username: String, val fingerprint: String, val invite: String?) {
    // Prevent an invite token from reaching logs through a data-class toString().
    override fun toString(): String = "QrContact(@$username, fingerprint, invite redacted)"
}
