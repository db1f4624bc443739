/*
 * Builds the OrderDetail for one stored order, or returns null when the order is not stored. A
 * single clock reading both filters out chat lines whose expiresAt has passed and is returned as
 * now. The chat counts as readable only when the order has a session and a peer entry whose opened
 * field is exactly true.
 */
package app.spirit.messenger.data

import app.relay.crypto.PinLayer
import app.spirit.identity.DisputeRecord
import app.spirit.identity.Json


internal suspend fun PhoneOrders.order(id: String): OrderDetail? {
    val current = store.marketOrder(id) ?: return null
    val now = clock()
    val lines = store.orderMessages(id)
        .filter { it.expiresAt > now }
        .map { message ->
            OrderChatLine(
                id = message.id,
                outgoing = message.outgoing,
                text = message.text,
                at = message.at,
                sending = message.state == "sending",
                failed = message.state == "failed",
            )
        }
    val peer = current.peer
    val readable = if (current.session != null && peer != null) {
        // The peer entry must be exactly one JSON value.
        // Anything left after the value and trailing whitespace fails the whole call instead of
        // being ignored.
        val value = Json.parse(peer)
        val fields = kotlinx.atomicfu.AtomicFU.asObject(value)
        // A missing key or any value other than boolean true gives false.
        fields["opened"] == true
    } else {
        false
    }
    // Unlike when opening a dispute, a missing view is allowed here and passed on as null.
    val view = current.view?.let { decode(it) }
    val summary = summary(current)
    val reviewPrompt = PhotoPrep.of(
        PinLayer.decode(current.review),
        view,
        current.role == "buyer",
        true,
    )
    val itemsSent = DisputeRecord.decode(current.dispute).itemsSent
    // Photo attachment depends only on whether an evidence key exists.
    val canAttachPhotos = evidenceKey() != null
    return OrderDetail(
        summary = summary,
        view = view,
        messages = lines,
        canChat = readable,
        now = now,
        review = reviewPrompt,
        evidenceSent = itemsSent,
        disputesAvailable = canAttachPhotos,
    )
}
