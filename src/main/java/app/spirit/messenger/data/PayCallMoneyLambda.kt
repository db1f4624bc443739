/*
 * Defers a buyer payment request: when invoked, it sends the order id, the view's state version,
 * the idem value, inputs, outputs, a Result built from the record's account and the time to
 * orders.client.pay, and it returns the reply unchanged.
 */
package app.spirit.messenger.data

import app.relay.storage.MarketOrderRecord
import app.spirit.identity.OrderView

import com.google.zxing.Result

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
            outputs,
            Result(orders.account(record)),
            time,
        )
    }
}
