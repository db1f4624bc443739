/*
 * Places a buyer order for one market listing and returns its order id, or returns null after
 * showing a message when the listing, its price or the shop's keys rule the order out. After those
 * checks it fetches the shop's order-sealing bundle, creates a fresh account and session against
 * it, and derives the order id from a SHA-256 digest of the account. It saves a buyer
 * MarketOrderRecord before contacting the service. On success the record is saved again with the
 * service's order id; on failure it is deleted and the own mailbox destroyed.
 */
package app.spirit.messenger.data

import androidx.tracing.Trace
import app.relay.crypto.OrderAccount
import app.relay.crypto.native_.PreKeyBundle
import app.relay.crypto.native_.CryptoAccount
import app.relay.storage.MarketOrderRecord
import app.spirit.identity.Json
import app.spirit.identity.MarketListing
import com.google.zxing.Result
import java.security.MessageDigest
import java.util.Arrays
import java.util.Base64
import okhttp3.Dispatcher

internal class PlaceOrderBlock(
    private val listing: MarketListing,
    private val orders: PhoneOrders,
) {
    suspend operator fun invoke(): String? {
        val shop = listing.shop
        val client = orders.client
        val relay = orders.relay
        val store = orders.store
        val random = orders.random
        val changed = orders.backupChanged
        val clock = orders.clock
        val key = orders.stateKey

        SendGate.check()
        if (!listing.available) {
            throw OrderProblem("This service is temporarily unavailable.")
        }
        // Prices are in minor units and only multiples of 100 pass, so 2500 is accepted and 2550
        // is rejected.
        if (listing.price % 100 != 0L) {
            throw OrderProblem("This listing can't be ordered yet: its price is not in whole cedis.")
        }
        val bundle = shop.chatKey
        if (bundle == null) {
            throw OrderProblem("This shop can't take orders yet.")
        }
        // This one clock reading is passed to Trace.open and also becomes both createdAt and
        // updatedAt of the first saved record.
        val chainId = clock()

        // Its order-sealing bundle.
        val claim = orders.net { fetchShopBundle(listing) }
        // A null result ends the order before any account, mailbox or record is created.
        val bundleBytes = Trace.open(claim, shop.id, bundle, chainId)
        if (bundleBytes == null) {
            throw OrderProblem("This shop can't take orders right now. Please try again later.")
        }

        val cryptoAccount = CryptoAccount.generate()
        val account = Dispatcher(cryptoAccount)
        val messageId = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(
                MessageDigest.getInstance("SHA-256")
                    .digest(("spirit-market-order-v1" + (account.runningAsyncCalls as String)).toByteArray()),
            )
        // A SHA-256 digest encodes to 43 unpadded URL-safe Base64 characters, and the id keeps the
        // first 22 of them behind the ord_ prefix.
        val orderId = "ord_" + messageId.take(22)
        // The token is 32 random bytes. The service receives only their SHA-256 digest, while the
        // raw token is stored Base64Url-encoded in ratchetStateBlob.
        val token = ByteArray(32).also { random.nextBytes(it) }
        val ownMailbox = orders.net { ownMailbox() }
        val record: MarketOrderRecord
        try {
            val order = account.startSession(
                PreKeyBundle(
                    bundleBytes.signingKey,
                    bundleBytes.identityKey,
                    bundleBytes.fallbackKey,
                    true,
                    bundleBytes.fallbackSignature,
                ),
                bundleBytes.signingKey,
            )

            // Persisted before the order is sent to the service; removed again if that fails.
            record = MarketOrderRecord(
                id = orderId,
                role = "buyer",
                shopId = shop.id,
                listingId = listing.id,
                title = listing.title,
                price = listing.price,
                alias = shop.name,
                account = key().let { stateKey ->
                    try {
                        // Each export takes its own fresh key from stateKey(), and that key array is
                        // zeroed even if the export throws.
                        account.export(stateKey)
                    } finally {
                        Arrays.fill(stateKey, 0.toByte())
                    }
                },
                session = key().let { stateKey ->
                    try {
                        order.exportState(stateKey)
                    } finally {
                        Arrays.fill(stateKey, 0.toByte())
                    }
                },
                inbox = ownMailbox.encode(),
                peer = StringBuilder().also {
                    // The server mailbox is stored as JSON: the order inbox's wire map plus the shop's
                    // identity key and opened set to false.
                    Json.write(
                        it,
                        bundleBytes.orderInbox.wire() + mapOf("key" to bundleBytes.identityKey, "opened" to false),
                    )
                }.toString(),
                refund = Base64.getUrlEncoder().withoutPadding().encodeToString(token),
                createdAt = chainId,
                updatedAt = chainId,
            )
            // The record is saved and a backup change is signalled before the network call, so the
            // order is already on record while the call runs.
            store.saveMarketOrder(record)
        } catch (error: Exception) {
            @Suppress("RedundantRunCatching")
            runCatching {
                relay.destroy(PhoneOrders.inbound(ownMailbox))
            }
            Arrays.fill(token, 0.toByte())
            throw error
        }
        changed()
        try {
            try {
                // nextTime receives the record just saved. Its result is sent to the service as
                // the sealed order and kept as stateRevision.
                val sealedOrder = orders.nextTime(record)
                val accepted = orders.net {
                    client.create(listing.id, listing.version, listing.price, account.runningAsyncCalls as String, Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(token)), Result(account.runningSyncCalls, OrderAccount(cryptoAccount)), sealedOrder)
                }
                store.saveMarketOrder(
                    (store.marketOrder(orderId) ?: record).copy(
                        view = PhoneOrders.encodeView(accepted),
                        updatedAt = clock(),
                    ),
                )
                orders.changes.value = orders.changes.value + 1
            } catch (error: Exception) {
                // Any exception after the first save removes the local record, and the original
                // error is rethrown once cleanup has been attempted.
                store.deleteMarketOrder(orderId)
                // Cleanup can also fail; neither failure may change the result.
                @Suppress("RedundantRunCatching")
                runCatching {
                    relay.destroy(PhoneOrders.inbound(ownMailbox))
                }
                throw error
            }
            return orderId
        } finally {
            // The raw token is wiped whether the order returns normally or throws.
            Arrays.fill(token, 0.toByte())
        }
    }

}
