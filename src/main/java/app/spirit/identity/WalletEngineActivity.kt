/*
 * Immutable record of one wallet activity; net, maskedName and checkoutUrl may be null.
 */
package app.spirit.identity

data class WalletEngineActivity(
    val id: String,
    val kind: String,
    val state: String,
    val amount: Long,
    val net: Long?,
    val maskedName: String?,
    val at: Long,
    val checkoutUrl: String?,
) {
    /**
     * Prints the short name Activity but still lists every field, with nulls shown as null.
     */
    override fun toString(): String =
        "Activity(id=$id, kind=$kind, state=$state, amount=$amount, net=$net, maskedName=$maskedName, at=$at, checkoutUrl=$checkoutUrl)"
}
