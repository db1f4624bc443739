/*
 * Wraps orders.newMailbox as a suspendable function that returns its result, and every variant
 * value leads to the same call.
 */
package app.spirit.messenger.data

/** Creates a new mailbox for an order chat. */
class PlaceOrderInboxLambda(
    private val orders: PhoneOrders,
    private val variant: Byte,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (variant.toInt()) {
            0 -> orders.newMailbox()
            else -> orders.newMailbox()
        }
}
