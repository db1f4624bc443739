/*
 * Immutable reserve operation record, keyed by id and orderId and printed as ReserveOp.
 */
package app.spirit.identity

data class WalletEngineReserveOp(val id: String, val kind: String, val orderId: String, val amount: Long) {
    override fun toString(): String = "ReserveOp(id=$id, kind=$kind, orderId=$orderId, amount=$amount)"
}
