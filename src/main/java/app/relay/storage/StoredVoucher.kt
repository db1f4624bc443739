/*
 * An immutable voucher value with its class, period, amount and time added.
 */
package app.relay.storage

/**
 * A stored voucher. [token] and [keyId] are left out of [toString].
 */
data class StoredVoucher(
    val token: String,
    val keyId: String,
    val cls: String,
    val period: String,
    val value: Int,
    val addedAt: Long,
) {
    /**
     * Equality and hashing still include the token.
     */
    override fun toString() =
        "StoredVoucher(redacted, $cls, $period, $value)"
}
