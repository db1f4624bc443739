package app.relay.storage

/** A message in a conversation. */
data class MessageRecord(
    val messageId: String,
    val contactId: String,
    val direction: MessageDirection,
    val text: String,
    val state: String,
    val at: Long,
    /** Defaults to one day after [at]. */
    val expiresAt: Long = at + 86_400_000L,
    val wireId: String? = null,
    val replyTo: String? = null,
    val kind: MessageKind = MessageKind.TEXT,
    val receipt: Receipt? = null,
    val seq: Long? = null,
    val revealedAt: Long? = null,
    val periodId: String? = null,
    val sealed: String? = null,
) {
    // The message text is kept out of the string form.
    override fun toString(): String = "MessageRecord($messageId, $direction, $state, text redacted)"
}
