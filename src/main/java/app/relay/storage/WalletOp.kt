/*
 * An immutable record of one wallet operation with its kind, state, amount and timestamps.
 */
package app.relay.storage

/**
 * A wallet operation. [secret] is left out of [toString].
 */
data class WalletOp(
    val id: String,
    val kind: String,
    val state: String,
    val amount: Long,
    val secret: String,
    val extra: String?,
    val createdAt: Long,
    val updatedAt: Long,
) {
    /**
     * The extra field and both timestamps are left out as well.
     */
    override fun toString() =
        "WalletOp($id, $kind, $state, $amount, secret=redacted)"
}
