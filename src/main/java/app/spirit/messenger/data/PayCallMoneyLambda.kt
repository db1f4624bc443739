/*
 * Defers a buyer payment request: when invoked, it sends the order id, the view's state version,
 * the idem value, inputs, outputs, the record's signer (its id and order key) and the time to
 * orders.client.pay, and it returns the reply unchanged.
 */
package app.spirit.messenger.data

import app.relay.storage.MarketOrderRecord
import app.spirit.identity.OrderView
import app.spirit.identity.WalletClient

class PayCallMoneyLambda(
    private val orders: PhoneOrders,
    private val orderId: String,
    private val view: OrderView,
    private val idem: String,
    private val inputs: List<*>,
    private val outputs: List<*>,
    private val record: MarketOrderRecord,
    private val time: Long,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        return orders.client.pay(
            orderId,
            view.stateVersion,
            idem,
            inputs,
            outputs.map { it as WalletClient.Output },
            orders.signer(record),
            time,
        )
    }
}
