/*
 * Looks up the contact stored under the order id and sends it a GalleryEvent carrying the rating,
 * a newly generated message id and the text.
 */
package app.spirit.messenger.data

import app.spirit.identity.ContactMessage
import java.util.concurrent.CancellationException

/**
 * Notifies an established, unblocked contact of a review through a control message.
 *
 * Send failures are ignored; cancellation is rethrown.
 */
internal class PostReviewNotifyBlock(
    private val messenger: Messenger,
    private val orderId: String,
    private val text: String,
    private val rating: Int,
) {
    suspend operator fun invoke() {
        // A missing, unestablished or blocked contact ends the call silently, with nothing sent.
        val contact = messenger.store.contact(orderId)?.takeIf { it.established && !it.blocked } ?: return
        try {
            messenger.sendControl(contact, ContactMessage.GalleryEvent(rating, messenger.newId(), text))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Notification is best effort.
        }
    }

}
