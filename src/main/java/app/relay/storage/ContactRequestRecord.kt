package app.relay.storage

/** One contact request, from either side. */
data class ContactRequestRecord(
    val requestId: String,
    val direction: RequestDirection,
    val username: String,
    val state: RequestState,
    val sessionId: String,
    val createdAt: Long,
    val reason: String? = null,
    /** The peer's identity, present once known. */
    val ed25519: String? = null,
    val curve25519: String? = null,
    /** What we invited them on. */
    val replyMailboxId: String? = null,
    val replyWrite: String? = null,
    /** The claimed key. */
    val claimedKey: String? = null,
    /** The redeemed directory invite. */
    val directoryInvite: String? = null,
) {
    /** Redacted on purpose: keys and capabilities are left out. */
    override fun toString(): String = "ContactRequestRecord($requestId, $direction, @$username, $state)"
}
