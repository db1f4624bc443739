/*
 * Immutable balance snapshot of four Long amounts and a busy flag, printed under the short name
 * Balance.
 */
package app.spirit.identity

data class WalletEngineBalance(
    val total: Long,
    val redeemable: Long,
    val maturing: Long,
    val ready: Long,
    val busy: Boolean,
) {
    override fun toString(): String =
        "Balance(total=$total, redeemable=$redeemable, maturing=$maturing, ready=$ready, busy=$busy)"
}
