/*
 * Posts a star rating and a text review for a completed buyer order, then marks the stored order's
 * review as posted and signals a backup change. Each invalid input shows a message and returns
 * without contacting the service.
 */
package app.spirit.messenger.data

import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import app.relay.crypto.PinLayer
import app.spirit.identity.ReviewRecord

internal class PostReviewBlock(
    private val orders: PhoneOrders,
    private val orderId: String,
    private val rating: Int,
    private val text: String,
) {
    suspend operator fun invoke() {
        val reviews = orders.client

        SendGate.check()
        val local = orders.buyerRecord(orderId)
        // Only a decoded Ready state carries the token to post with; any other review state means
        // the order cannot be reviewed yet.
        val token = PinLayer.decode(local.review) as? ReviewRecord.Ready
        if (token == null) {
            `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m("A review can be written once the order is completed.")
            return
        }
        if (rating !in 1..5) {
            `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m("Choose from 1 to 5 stars.")
            return
        }
        // The length limit counts the trimmed text, which is also what gets posted.
        if (text.trim().length > 500) {
            `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m("Reviews can be up to 500 characters.")
            return
        }
        orders.net { reviews.post(token.token, rating, text) }
        orders.store.marketOrder(orderId)?.let { current ->
            orders.store.saveMarketOrder(
                current.copy(
                    review = ReviewRecord.Posted.INSTANCE.encode(),
                ),
            )
        }
        orders.backupChanged()
    }

}
