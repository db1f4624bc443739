/*
 * Runs seller-side actions on an order. Both functions load the locally stored order, require the
 * seller role and a decoded view, send the action with that view's state version through the
 * seller account, then save the returned order and nudge it. Only deliver attaches a SHA-256
 * digest of the outgoing delivery message text.
 */
package app.spirit.messenger.data

import java.security.MessageDigest
import kotlin.text.Charsets

/** Seller marks the order delivered, pinning the SHA-256 of the delivery message when it is known. */
internal suspend fun PhoneOrders.deliver(
    orderId: String,
    deliveryMessageId: String?,
) {
    // A missing order and one held in a non-seller role give the same error.
    val record = store.marketOrder(orderId)
        ?.takeIf { it.role == "seller" }
        ?: error("This order is not on this phone.")
    // The stored view must decode, because its state version is sent with the action.
    val view = record.view?.let { decode(it) }
        ?: error("This order is not ready yet.")
    // Hash of the outgoing delivery message; null when there is none.
    val hash = deliveryMessageId?.let { messageId ->
        store.orderMessages(orderId)
            .firstOrNull { it.id == messageId && it.outgoing }
            ?.text
            ?.let { text ->
                java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)),
                )
            }
    }
    // The hash is unpadded base64url of 43 characters, the form MarketClient.orderAction accepts. It is also null when the id matches no outgoing
    // message or that message has no text.
    val updated = net {
        market.asSeller { client, account, signer ->
            client.orderAction(
                account,
                signer,
                orderId,
                "deliver",
                view.stateVersion,
                idem(),
                hash,
            )
        }
    } ?: error("This phone has no shop.")
    // The server's updated order is saved against the record read above.
    save(record, updated)
    nudge(orderId)
}

/** Seller runs the named action on the order, without a message hash. */
internal suspend fun PhoneOrders.sellerAction(
    orderId: String,
    action: String,
) {
    val record = store.marketOrder(orderId)
        ?.takeIf { it.role == "seller" }
        ?: error("This order is not on this phone.")
    val view = record.view?.let { decode(it) }
        ?: error("This order is not ready yet.")
    // This follows the same flow as deliver, with the caller's action name and no hash.
    val updated = net {
        market.asSeller { client, account, signer ->
            client.orderAction(
                account,
                signer,
                orderId,
                action,
                view.stateVersion,
                idem(),
                null,
            )
        }
    } ?: error("This phone has no shop.")
    save(record, updated)
    nudge(orderId)
}
