package app.spirit.messenger.data

/**
 * A summary row for one order.
 */
data class OrderSummary(
    val id: String,
    val role: String,
    val title: String,
    val alias: String,
    val price: Long,
    val state: String?,
    val unread: Boolean,
    val updatedAt: Long,
    /** Whether the order is disputed. */
    val disputed: Boolean,
) {
    /** True for an enquiry order. */
    val isEnquiry: Boolean get() = role.startsWith("enquiry")

    /** True for a seller-side order. */
    val isSeller: Boolean get() = role == "seller" || role == "enquiry_seller"
}
