/*
 * Implements ReserveCall for a single order. The payment branch defers the client call to
 * PayCallMoneyLambda run through orders.refusals, while the release branch calls the client
 * inline. Both save the returned order onto the stored record and give the reply's signatures back
 * to the wallet engine.
 */
package app.spirit.messenger.data

import app.spirit.identity.OrderMoney
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine.ReserveCall
import app.spirit.identity.WalletEngine.WalletProblem

/**
 * Sends the wallet reservation for an order: [variant] 0 pays as the buyer,
 * any other value releases the funds.
 */
class PayCallReserve(
    private val orders: PhoneOrders,
    private val orderId: String,
    private val variant: Byte,
) : ReserveCall {
    override suspend fun send(idem: String, inputs: List<*>, outputs: ArrayList<*>): Any? =
        when (variant.toInt()) {
            0 -> {
                val record = orders.buyerRecord(orderId)
                // A buyer record without a stored view fails with not_ready before any payment is
                // attempted.
                val view = record.view?.let { orders.decode(it) } ?: throw WalletProblem("not_ready")
                val time = orders.nextTime(record)
                val money = orders.refusals(
                    PayCallMoneyLambda(orders, orderId, view, idem, inputs, outputs, record, time)
                ) as OrderMoney
                orders.save(record.copy(lastTime = time), money.order)
                money.signatures
            }
            else -> {
                // A null release reply throws no_shop, and when no local record exists the
                // signatures are returned without saving.
                val money = orders.refusals { orders.market.asSeller { c, shop, signer -> c.release(shop, signer, orderId, idem, outputs.map { it as WalletClient.Output }) } } as OrderMoney?
                    ?: throw WalletProblem("no_shop")
                val record = orders.store.marketOrder(orderId)
                if (record != null) {
                    orders.save(record, money.order)
                }
                money.signatures
            }
        }
}
