package app.relay.storage

/** A message pending delivery and its transport state. */
data class OutboxEntry(
    val envelopeId: String,
    val messageId: String,
    val contactId: String,
    val body: String,
    val state: OutgoingState,
    val createdAt: Long,
    val payload: String? = null)
