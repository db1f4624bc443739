package app.relay.storage

/** A marketplace order as stored on this device. */
data class MarketOrderRecord(
    val id: String,
    val role: String,
    val shopId: String,
    val listingId: String,
    val title: String,
    val price: Long,
    val alias: String,
    val account: String? = null,
    val session: String? = null,
    val inbox: String? = null,
    val peer: String? = null,
    val refund: String? = null,
    val lastTime: Long = 0,
    val view: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val expiresAt: Long? = null,
    val unread: Boolean = true,
    val dispute: String? = null,
    val review: String? = null,
) {
    // Only the identifying fields are printed.
    override fun toString(): String = "MarketOrderRecord($id, $role)"
}
