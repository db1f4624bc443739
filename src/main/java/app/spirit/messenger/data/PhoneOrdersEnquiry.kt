/*
 * Sends a buyer's first question about a listing to its shop and stores it locally. The text is
 * checked first, then the shop bundle is fetched and opened, and a new dispatcher, inbox and
 * session are created. The order record is saved before the send. The message row starts as
 * "sending" and becomes "sent" on success. On failure the order is deleted and the inbox is
 * destroyed. Returns the new enquiry id.
 */
package app.spirit.messenger.data

import android.content.ContentValues

import androidx.tracing.Trace

import app.relay.crypto.native_.PreKeyBundle
import app.relay.crypto.native_.CryptoAccount
import app.relay.storage.MarketOrderRecord
import app.spirit.identity.Json
import app.spirit.identity.MarketListing
import app.spirit.identity.OrderChatMessage.Enquiry
import app.spirit.identity.OwnMailbox

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException

import net.zetetic.database.sqlcipher.SQLiteDatabase

import okhttp3.Dispatcher

/**
 * Pre-purchase enquiry, buyer side: one question to one shop about one
 * listing, sent with a fresh crypto account and a fresh inbox per enquiry.
 */

suspend fun PhoneOrders.startEnquiry(listing: MarketListing, text: String): String {
    val shop = listing.shop
    SendGate.check()
    val chatKey = requireNotNull(shop.chatKey) { "This shop can't take questions yet." }
    // Trimming happens before the 4000-character cap, so an all-whitespace question becomes empty
    // and fails the next check.
    val clean = text.trim().take(4000)
    require(clean.isNotEmpty()) { "Write your question first." }
    val now = clock()
    val rawBundle: String = net { fetchShopBundle(listing) }
    // A null result from Trace.open stops the enquiry before any account or inbox is created.
    val bundle = requireNotNull(Trace.open(rawBundle, shop.id, chatKey, now)) {
        "This shop can't take questions right now."
    }
    val dispatcher = Dispatcher(CryptoAccount.generate())
    val inbox: OwnMailbox = net { createInbox() }
    val orderId: String
    val expiresAt: Long
    val record: MarketOrderRecord
    try {
        val session = dispatcher.startSession(
            PreKeyBundle(
                bundle.signingKey, bundle.identityKey, bundle.fallbackKey,
                true, bundle.fallbackSignature,
            ),
            bundle.signingKey,
        )
        // Enquiry id: URL-safe, unpadded Base64 of the SHA-256 of the dispatcher's state, first 22 characters
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((dispatcher.runningSyncCalls as String).toByteArray(Charsets.UTF_8))
        orderId = "enq_" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest).take(22)
        // The enquiry expires after 24 hours: 86,400,000 ms = 24 × 3600 × 1000.
        expiresAt = now + 86_400_000L
        // Each state export uses its own key from stateKey(), and that key is zeroed in finally even
        // if the export throws.
        record = MarketOrderRecord(
            id = orderId, role = "enquiry_buyer", shopId = shop.id, listingId = listing.id,
            title = listing.title, price = listing.price, alias = shop.name,
            account = stateKey().let { key -> try { dispatcher.export(key) } finally { key.fill(0) } },
            session = stateKey().let { key -> try { session.exportState(key) } finally { key.fill(0) } },
            inbox = inbox.encode(),
            peer = buildString {
                Json.write(this, bundle.enquiryInbox.wire() + mapOf(
                    "key" to bundle.identityKey, "opened" to true,
                ))
            },
            createdAt = now, updatedAt = now, expiresAt = expiresAt,
        )
        // The record is saved before sending so that the catch block has an order to delete.
        store.saveMarketOrder(record)
    } catch (error: Exception) {
        runCatching { relay.destroy(PhoneOrders.inbound(inbox)) }
        throw error
    }
    val messageId = idem()
    // CONFLICT_IGNORE keeps any existing row with the same message id unchanged.
    store.db.insertWithOnConflict("order_message", null, ContentValues().apply {
        put("id", messageId); put("order_id", orderId); put("outgoing", 1); put("text", clean)
        put("at", now); put("expires_at", expiresAt); put("state", "sending")
    }, SQLiteDatabase.CONFLICT_IGNORE)
    try {
        send(record, Enquiry(listing.id, inbox.address, clean), false)
        store.setOrderMessageState(messageId, "sent")
    } catch (cause: Exception) {
        // runCatching keeps a failure to destroy the inbox from hiding the send error.
        // Cancellation is rethrown unchanged, and any other error becomes an OrderProblem.
        store.deleteMarketOrder(orderId)
        runCatching { relay.destroy(PhoneOrders.inbound(inbox)) }
        throw if (cause is CancellationException) cause
        else OrderProblem("Not sent. Check your connection and try again.")
    }
    return orderId
}
