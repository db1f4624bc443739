/*
 * One market order as a backup carries it; account and session are a 32-byte pickle key followed
 * by the ASCII state pickled under it.
 */
package app.spirit.identity

class BackupOrder(
    val id: String,
    val role: String,
    val shopId: String,
    val listingId: String,
    val title: String,
    val price: Long,
    val alias: String,
    val account: ByteArray?,
    val session: ByteArray?,
    val inbox: String?,
    val peer: String?,
    val refund: String?,
    val lastTime: Long,
    val view: String?,
    val createdAt: Long,
    val expiresAt: Long?,
    val dispute: String?,
    val review: String?,
) {
    override fun toString() = "BackupOrder($id, $role, redacted)"
}
