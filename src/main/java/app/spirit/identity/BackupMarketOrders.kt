/*
 * The market orders as a backup carries them, with the shop chat's saved state and, apart, the
 * chat's account (a 32-byte pickle key followed by the ASCII account). wipe zeroes every key
 * array in place once the restore has re-exported them.
 */
package app.spirit.identity

class BackupMarketOrders(
    val orders: List<BackupOrder>,
    val shopChatAccount: ByteArray?,
    val shopChat: String?,
    val kind: Int,
) {
    fun wipe() {
        shopChatAccount?.fill(0)
        for (order in orders) {
            order.account?.fill(0)
            order.session?.fill(0)
        }
    }

    override fun toString() = "BackupMarketOrders(${orders.size} orders, redacted)"
}
