package app.relay.storage

/** An order-thread message. */
data class OrderMessageRecord(
    val id: String,
    val orderId: String,
    val outgoing: Boolean,
    val text: String,
    val at: Long,
    val expiresAt: Long,
    val state: String) {
    // Only the identifying fields are printed.
    override fun toString(): String = "OrderMessageRecord($id, $orderId)"
}
