package app.spirit.messenger.data

import app.spirit.identity.OrderView

/**
 * Everything shown for one order: its summary, view, conversation and review state.
 */
data class OrderDetail(
    val summary: OrderSummary,
    val view: OrderView?,
    val messages: List<OrderChatLine>,
    /** Whether the chat composer is available. */
    val canChat: Boolean,
    val now: Long,
    /** Review status for this order. */
    val review: ReviewStatus,
    /** Number of evidence items sent for this order. */
    val evidenceSent: Int,
    /** Whether disputes are available. */
    val disputesAvailable: Boolean,
)
