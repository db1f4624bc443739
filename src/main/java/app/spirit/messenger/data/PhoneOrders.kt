/*
 * Pays for a buyer's order from the phone wallet and then opens that order's chat. It checks, in
 * this order, that the wallet is on, the order's view exists and decodes, the order awaits
 * payment, and the synced balance covers the price. Any failed check becomes an OrderProblem
 * carrying a message for the user.
 */
package app.spirit.messenger.data

import app.spirit.identity.WalletEngine.WalletProblem

class PhoneOrders {

    /**
     * Null means the wallet is off, and pay then fails before any lookup.
     */
    var wallet: PhoneWallet? = null

    suspend fun pay(orderId: String): Unit = guarded {
        val phone = wallet ?: throw OrderProblem("Turn on the wallet in Profile to pay for orders.")
        val raw = buyerRecord(orderId).view ?: throw OrderProblem("This order is not ready yet.")
        val view = decode(raw) ?: throw OrderProblem("This order is not ready yet.")
        if (view.state != "AWAITING_PAYMENT") throw OrderProblem("This order no longer needs paying.")
        // Syncs first so the balance check uses current credit rather than a stale figure.
        val balance = phone.sync()
        if (balance < view.price.toLong())
            throw OrderProblem("Not enough Spirit Tokens. Buy credit in the wallet first.")
        val err = try {
            phone.payOrder(orderId, view.price.toLong(), payCall(orderId))
            null
        } catch (e: WalletProblem) {
            // Turns the wallet's error code into a message for the user.
            when (e.code) {
                "conflict" -> "This order changed meanwhile. Nothing was paid."
                "not_enough_credit" -> "Not enough Spirit Tokens. Buy credit in the wallet first."
                "paused" -> "Payments are paused for a moment. Nothing was paid."
                else -> "The payment did not go through. Nothing was paid."
            }
        }
        if (err != null) throw OrderProblem(err)
        // Reached only when payOrder returned without a WalletProblem.
        openChat(orderId)
    }
}
