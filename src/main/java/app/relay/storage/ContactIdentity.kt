package app.relay.storage

/** One row's worth of state for one contact on this device. */
data class ContactIdentity(
    val contactId: String,
    val username: String,
    val identityEd25519: String,
    val identityCurve25519: String,
    val fingerprint: String,
    val verification: VerificationState,
    // What this contact lets us read / administer.
    val inboundMailboxId: String,
    val inboundRead: String,
    val inboundAdmin: String,
    // What we can write to them.
    val outboundMailboxId: String?,
    val outboundWrite: String?,
    // Their signed fallback key.
    val fallbackKey: String? = null,
    val fallbackSignature: String? = null,
    // Whether we sent this contact the fallback_offer.
    val sentOwnFallback: Boolean = false,
    // Whether this contact is blocked.
    val blocked: Boolean = false,
    /** This contact's chat is hidden behind the device chat-lock code. */
    val locked: Boolean = false,
) {
    /** Both capabilities exist; messages can actually move. */
    val established: Boolean get() = outboundMailboxId != null && outboundWrite != null

    /** Redacted on purpose; capabilities must not reach logs. */
    override fun toString(): String =
        "ContactIdentity($contactId, @$username, $verification, capabilities redacted)"
}
