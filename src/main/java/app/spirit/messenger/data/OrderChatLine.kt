package app.spirit.messenger.data

/**
 * One line in an order conversation. [sending] marks a pending outgoing line; [failed] marks one
 * that could not be sent.
 */
data class OrderChatLine(
    val id: String,
    val outgoing: Boolean,
    val text: String,
    val at: Long,
    val sending: Boolean,
    val failed: Boolean,
)
