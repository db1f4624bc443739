/*
 * The phone's orders: buyer orders placed from listings, seller orders of this phone's shop and
 * pre-purchase enquiries, each kept as a MarketOrderRecord with its order key (account), chat
 * session, own inbox and the peer's inbox. The class holds the clients and stores the extension
 * files (DeliverOrder, PhoneOrders*.kt, PlaceOrderBlock) work through, plus the shared steps:
 * signing times, saving a fresh view, the order chat (send, pull, open) and the refresh passes.
 *
 * Pays for a buyer's order from the phone wallet and then opens that order's chat. It checks, in
 * this order, that the wallet is on, the order's view exists and decodes, the order awaits
 * payment, and the synced balance covers the price. Any failed check becomes an OrderProblem
 * carrying a message for the user.
 */
package app.spirit.messenger.data

import app.relay.crypto.EncryptedEnvelope
import app.relay.crypto.OrderAccount
import app.relay.crypto.OrderSession
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoSession
import app.relay.network.InboundMailbox
import app.relay.network.MailboxId
import app.relay.network.OutboundMailbox
import app.relay.network.ReadCapability
import app.relay.storage.MarketOrderRecord
import app.relay.storage.SecureDatabase
import app.spirit.identity.ChatAddress
import app.spirit.identity.DisputeClient
import app.spirit.identity.Json
import app.spirit.identity.MarketDisputePolicy
import app.spirit.identity.ListingRating
import app.spirit.identity.MarketException
import app.spirit.identity.MarketListing
import app.spirit.identity.OrderChatMessage
import app.spirit.identity.OrderClient
import app.spirit.identity.OrderView
import app.spirit.identity.OwnMailbox
import app.spirit.identity.ShopChatBundle
import app.spirit.identity.ShopChatState
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine
import app.spirit.identity.WalletEngine.WalletProblem
import app.spirit.messenger.variant.FullFeatures
import com.google.zxing.Result
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class PhoneOrders(
    val store: SecureDatabase,
    backup: FullFeatures.BackupSettings,
    session: OrderSession,
    val market: PhoneMarket,
    /**
     * Null means the wallet is off, and pay then fails before any lookup.
     */
    var wallet: PhoneWallet?,
    val client: OrderClient,
    stateKey: () -> ByteArray?,
    onBackupChanged: () -> Unit,
    disputeClient: DisputeClient,
    val peekClient: OrderClient,
    /** The market's 32-byte write key, or null when none is built in. */
    val marketWriteKey: ByteArray?,
) {
    /** The relay mailbox client the order chats run over. */
    val relay: OrderSession = session

    /** Where the shop's chat state (its two inboxes) is kept: the "market_shop_chat" setting. */
    val settings: FullFeatures.BackupSettings = backup

    val disputes: DisputeClient = disputeClient

    /** Wall-clock milliseconds; every order time on this phone is read through it. */
    val clock: () -> Long = { System.currentTimeMillis() }

    val random = SecureRandom()

    val backupChanged: () -> Unit = onBackupChanged

    /** A fresh copy of the state key the order keys and sessions are pickled under; callers zero it. */
    val stateKey: () -> ByteArray = {
        stateKey()?.copyOf() ?: throw OrderProblem("Unlock Spirit to use your orders.")
    }

    /** When the back-checks of syncOrders last ran (ms); they run at most once a minute. */
    @Volatile var refreshedAt: Long = 0L

    /** Bumped on every order change, so the order screens reload. */
    val changes = MutableStateFlow(0L)

    suspend fun pay(orderId: String): Unit = guarded {
        val phone = wallet ?: throw OrderProblem("Turn on the wallet in Profile to pay for orders.")
        val raw = buyerRecord(orderId).view ?: throw OrderProblem("This order is not ready yet.")
        val view = decode(raw) ?: throw OrderProblem("This order is not ready yet.")
        if (view.state != "AWAITING_PAYMENT") throw OrderProblem("This order no longer needs paying.")
        // Syncs first so the balance check uses current credit rather than a stale figure.
        phone.sync()
        val balance = (phone.balance() as? WalletEngine.Balance)?.total ?: 0L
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

    // ---- shared steps -------------------------------------------------------------------

    /**
     * Runs [block]; an OrderProblem or a cancellation passes through unchanged, any other failure
     * becomes an OrderProblem with a message for the user.
     */
    suspend fun <T> guarded(block: suspend () -> T): T = try {
        block()
    } catch (e: OrderProblem) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        throw OrderProblem("Spirit couldn't reach the market. Check your connection and try again.")
    } catch (e: Exception) {
        throw OrderProblem(e.message ?: "Something went wrong. Please try again.")
    }

    /** Runs a network step off the main thread, with this object as receiver. */
    suspend fun <T> net(block: suspend PhoneOrders.() -> T): T =
        withContext(Dispatchers.IO) { block() }

    /** A fresh idempotency key: 16 random bytes, unpadded URL-safe Base64. */
    fun idem(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also { random.nextBytes(it) })

    /** The stored order view, or null when it does not decode. */
    fun decode(raw: String): OrderView? = runCatching { OrderView.from(Json.parse(raw)) }.getOrNull()

    fun summary(record: MarketOrderRecord): OrderSummary = Companion.summary(record)

    /** The stored buyer order [orderId]; any other role counts as missing. */
    fun buyerRecord(orderId: String): MarketOrderRecord =
        store.marketOrder(orderId)?.takeIf { it.role == "buyer" }
            ?: throw OrderProblem("This order is not on this phone.")

    /**
     * The next signing time of [record], in seconds: the clock, but always past the last time
     * used for this order, so the relay never sees a repeated or older timestamp. The time is
     * stored with the order before it is returned.
     */
    @Synchronized
    fun nextTime(record: MarketOrderRecord): Long {
        val latest = store.marketOrder(record.id) ?: record
        val next = maxOf(clock() / 1000, maxOf(latest.lastTime, record.lastTime) + 1)
        store.saveMarketOrder(latest.copy(lastTime = next))
        return next
    }

    /**
     * The time of a line coming into [orderId]'s chat: the clock, but past the chat's latest line,
     * so lines read in one pull keep the order in which they were sent.
     */
    private fun lineTime(orderId: String): Long =
        maxOf(clock(), (store.orderMessages(orderId).maxOfOrNull { it.at } ?: 0L) + 1)

    /** Stores the relay's fresh [view] on the order, marks it unread and signals the change. */
    fun save(record: MarketOrderRecord, view: OrderView) {
        val latest = store.marketOrder(record.id) ?: record
        store.saveMarketOrder(
            record.copy(
                view = encodeView(view),
                lastTime = maxOf(latest.lastTime, record.lastTime),
                updatedAt = clock(),
                unread = true,
            ),
        )
        changes.value = changes.value + 1
        backupChanged()
    }

    /** Tells the other side its order changed (best effort) and reloads the order screens. */
    suspend fun nudge(orderId: String) {
        changes.value = changes.value + 1
        val record = store.marketOrder(orderId) ?: return
        if (record.session == null || peerOf(record)?.get("opened") != true) return
        try {
            send(record, OrderChatMessage.Update, true)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * The signer of a stored order, as the order and dispute clients read it: the order id with
     * the order key (restored under the state key) as metadata.
     */
    fun signer(record: MarketOrderRecord): Result = Result(record.id, account(record))

    /** The order key of a stored order, restored under the state key. */
    fun account(record: MarketOrderRecord): OrderAccount {
        val pickle = record.account ?: throw OrderProblem("This order is not on this phone.")
        val key = stateKey()
        return try {
            OrderAccount(CryptoAccount.restore(pickle, key))
        } finally {
            key.fill(0)
        }
    }

    // ---- disputes ---------------------------------------------------------------------------

    /**
     * The market's dispute policy, as last read with the market policy; null until then. The
     * evidence of a dispute is sealed to its support key.
     */
    val disputePolicy: MarketDisputePolicy? get() = market.cachedPolicy?.dispute

    /**
     * The support key evidence is sealed to, with the policy it comes from; null when no policy
     * is known or its key is not a 32-byte key.
     */
    fun evidenceKey(): Pair<ByteArray, MarketDisputePolicy>? {
        val policy = disputePolicy ?: return null
        val key = policy.supportPublicKey?.takeIf { it.size == 32 } ?: return null
        return key.copyOf() to policy
    }

    /** What DisputeRules.sealPiece is handed as its callback: the randomness of this phone's orders. */
    val sealer: Any get() = random

    /** The seller side of evidence and disputes goes through the phone's market. */
    val network: PhoneMarket get() = market

    /** The shop signer for a seller order of this phone, or null when the order is not one or there is no shop. */
    fun messengerFor(orderId: String): PhoneMarket.Stored? =
        store.marketOrder(orderId)?.takeIf { it.role == "seller" }?.let { market.stored() }

    /** Buyer evidence: one sealed piece, signed with the order key at [at]. */
    suspend fun DisputeClient.sendEvidence(
        orderId: String,
        item: SealedEvidence,
        policy: MarketDisputePolicy,
        buyer: MarketOrderRecord,
        at: Long,
    ) = evidence(orderId, item, policy.supportKeyVersion, signer(buyer), at)

    /** Seller evidence: one sealed piece, signed as the shop. */
    suspend fun PhoneMarket.sendEvidence(seller: PhoneMarket.Stored, item: SealedEvidence, policy: MarketDisputePolicy, orderId: String) =
        client.evidence(seller.id, seller, orderId, item, policy.supportKeyVersion)

    /** The seller opens a dispute on [orderId]; null when this phone has no shop. */
    suspend fun updated(view: OrderView, orderId: String, reason: String): OrderView? =
        market.asSeller { c, shop, signer -> c.dispute(shop, signer, orderId, view.stateVersion, idem(), reason) }

    /** The wallet's reserve call for paying [orderId]: pays and stores the relay's new view. */
    fun payCall(orderId: String): WalletEngine.ReserveCall = PayCallReserve(this, orderId, 0)

    /** Posts the buyer's star rating and review of a completed order. */
    suspend fun postReview(orderId: String, rating: Int, text: String) = PostReviewBlock(this, orderId, rating, text)()

    // ---- the order chat -------------------------------------------------------------------

    /** Sends [message] to the order's peer over the order's session, then stores the session. */
    suspend fun send(record: MarketOrderRecord, message: OrderChatMessage, quiet: Boolean) {
        val peer = peerOf(record) ?: throw OrderProblem("This order's chat is not open yet.")
        val mailbox = OutboundMailbox(
            MailboxId(peer["mailboxId"] as String),
            ReadCapability(peer["writeToken"] as String, 6),
        )
        val pickle = record.session ?: throw OrderProblem("This order's chat is not open yet.")
        val plain = Json.stringify(wire(message)).toByteArray(Charsets.UTF_8)
        val key = stateKey()
        val (envelope, state) = try {
            val session = CryptoSession.restore(pickle, key)
            val sealed = session.encrypt(plain)
            val envelope = EncryptedEnvelope(sealed.id(), sealed.body())
            sealed.close()
            envelope to session.exportState(key.copyOf())
        } finally {
            key.fill(0)
            plain.fill(0)
        }
        // The ratchet moved on: store it before the send so a retry never reuses a message key.
        store.marketOrder(record.id)?.let { store.saveMarketOrder(it.copy(session = state)) }
        net { relay.send(mailbox, envelope, quiet, !quiet) }
    }

    /**
     * Pulls and reads the order's inbox: chat lines become incoming order messages, an Open or
     * Hello records the peer's reply inbox, an Update refreshes the order. Read envelopes are
     * acknowledged.
     */
    suspend fun pullChat(orderId: String) {
        val record = store.marketOrder(orderId) ?: return
        val own = ownMailboxOf(record) ?: return
        val pickle = record.session ?: return
        val inbound = inbound(own)
        val envelopes = net { relay.pull(inbound) }
        if (envelopes.isEmpty()) return
        val key = stateKey()
        val read = ArrayList<String>()
        val messages = ArrayList<OrderChatMessage>()
        val state = try {
            val session = CryptoSession.restore(pickle, key)
            for (envelope in envelopes) {
                read += envelope.native_.id()
                val plain = runCatching { session.decrypt(envelope.native_) }.getOrNull() ?: continue
                unwire(String(plain, Charsets.UTF_8))?.let { messages += it }
                plain.fill(0)
            }
            session.exportState(key.copyOf())
        } finally {
            key.fill(0)
        }
        var current = (store.marketOrder(orderId) ?: return).copy(session = state)
        var refresh = false
        for (message in messages) {
            when (message) {
                is OrderChatMessage.Text -> {
                    val now = lineTime(orderId)
                    store.db.insertWithOnConflict("order_message", null, android.content.ContentValues().apply {
                        put("id", message.id); put("order_id", orderId); put("outgoing", 0)
                        put("text", message.text); put("at", now)
                        put("expires_at", current.expiresAt ?: (now + CHAT_KEEP_MS)); put("state", "received")
                    }, net.zetetic.database.sqlcipher.SQLiteDatabase.CONFLICT_IGNORE)
                    current = current.copy(unread = true, updatedAt = now)
                }
                is OrderChatMessage.Open -> current = current.copy(peer = peerJson(message.reply, current))
                is OrderChatMessage.Hello -> current = current.copy(peer = peerJson(message.reply, current))
                is OrderChatMessage.Enquiry -> current = current.copy(peer = peerJson(message.reply, current))
                OrderChatMessage.Update -> refresh = true
            }
        }
        store.saveMarketOrder(current)
        net { relay.ack(inbound, read) }
        changes.value = changes.value + 1
        if (refresh && current.role == "buyer") refreshBuyer(orderId)
    }

    /**
     * Opens a paid buyer order's chat: sends the shop an Open with this order's reply inbox and
     * marks the peer opened. Does nothing for an order still awaiting payment or already open.
     */
    suspend fun openChat(orderId: String) {
        val record = store.marketOrder(orderId)?.takeIf { it.role == "buyer" } ?: return
        val peer = peerOf(record) ?: return
        if (peer["opened"] == true) return
        val view = record.view?.let { decode(it) } ?: return
        if (view.state == "AWAITING_PAYMENT" || view.state in FINAL) return
        val own = ownMailboxOf(record) ?: return
        send(record, OrderChatMessage.Open(orderId, ChatAddress(own.mailboxId, own.write)), false)
        val latest = store.marketOrder(orderId) ?: return
        store.saveMarketOrder(latest.copy(peer = Json.stringify(peer + ("opened" to true))))
        changes.value = changes.value + 1
        backupChanged()
    }

    // ---- relay, shop and refresh steps ---------------------------------------------------------

    /** The listing's shop chat bundle (sealed by the shop). */
    suspend fun fetchShopBundle(listing: MarketListing): String = client.chatBundle(listing.shop.id)

    /** A new own inbox on the relay. */
    suspend fun createInbox(): OwnMailbox {
        val created = relay.createMailbox()
        return OwnMailbox(
            created.inbound.id.value, created.inbound.read.token, created.inbound.admin.token,
            created.writeForContact.token,
        )
    }

    suspend fun newMailbox(): OwnMailbox = createInbox()

    suspend fun ownMailbox(): OwnMailbox = createInbox()

    /**
     * Sets up the shop's private chat once this phone has a shop: a chat account and the two
     * inboxes (orders, enquiries), kept in the "market_shop_chat" setting, not yet published.
     */
    suspend fun ensureShopChat() {
        if (market.stored() == null) return
        val saved = settings.setting()
        if (saved != null && runCatching { AtomicFU.decode(saved) }.isSuccess) return
        val account = CryptoAccount.generate()
        val orderInbox = net { createInbox() }
        val enquiryInbox = net { createInbox() }
        val key = stateKey()
        val pickle = try { account.exportState(key.copyOf()) } finally { key.fill(0) }
        settings.saveSetting(SHOP_CHAT, ShopChatState(pickle, orderInbox, enquiryInbox, 1L, false).encode())
        backupChanged()
    }

    /**
     * Reads the shop's two inboxes. A buyer's Open on the order inbox starts that seller order's
     * chat (a new session, an own inbox for the order, and a Hello back); an Enquiry on the
     * enquiry inbox becomes an enquiry_seller record with the question as its first line. The
     * chat account (its one-time keys used up) is stored again, and read envelopes acknowledged.
     */
    suspend fun pullShopInboxes() {
        val saved = settings.setting() ?: return
        var state = runCatching { AtomicFU.decode(saved) }.getOrNull() ?: return
        for ((inbox, enquiry) in listOf(state.orderInbox to false, state.enquiryInbox to true)) {
            val inbound = inbound(inbox)
            val envelopes = net { relay.pull(inbound) }
            if (envelopes.isEmpty()) continue
            val read = ArrayList<String>()
            val key = stateKey()
            try {
                val account = CryptoAccount.restore(state.account, key.copyOf())
                for (envelope in envelopes) {
                    read += envelope.native_.id()
                    val peerKey = envelope.native_.claimedSenderCurve25519()
                    // A buyer's line sent before the seller's Hello reached it comes here in its order's or enquiry's session.
                    if (followUp(envelope.native_, peerKey, if (enquiry) "enquiry_seller" else "seller")) continue
                    val accepted = runCatching { account.acceptSession(envelope.native_, peerKey) }.getOrNull() ?: continue
                    val message = unwire(String(accepted.payload, Charsets.UTF_8))
                    accepted.payload.fill(0)
                    val session = accepted.session.exportState(key.copyOf())
                    val now = clock()
                    if (message is OrderChatMessage.Open && !enquiry) {
                        // An order paid since the last back-check is fetched first, so its Open isn't acknowledged away.
                        val record = (store.marketOrder(message.orderId) ?: run { refreshShopOrders(); store.marketOrder(message.orderId) })
                            ?.takeIf { it.role == "seller" && it.view?.let { v -> decode(v) }?.orderCurve == peerKey } ?: continue
                        val own = record.inbox?.let { ownMailboxOf(record) } ?: net { createInbox() }
                        val opened = record.copy(
                            session = session, inbox = own.encode(),
                            peer = Json.stringify(message.reply.wire() + mapOf("key" to peerKey, "opened" to true)),
                            updatedAt = now, unread = true,
                        )
                        store.saveMarketOrder(opened)
                        runCatching { send(opened, OrderChatMessage.Hello(ChatAddress(own.mailboxId, own.write)), true) }
                    } else if (message is OrderChatMessage.Enquiry && enquiry) {
                        val id = "enq_" + Base64.getUrlEncoder().withoutPadding().encodeToString(
                            java.security.MessageDigest.getInstance("SHA-256").digest((peerKey + message.listingId).toByteArray()),
                        ).take(22)
                        if (store.marketOrder(id) == null) {
                            val own = net { createInbox() }
                            val title = runCatching { market.listing(message.listingId)?.title }.getOrNull() ?: message.listingId
                            val record = MarketOrderRecord(
                                id = id, role = "enquiry_seller", shopId = market.stored()?.id ?: "",
                                listingId = message.listingId, title = title, price = 0L,
                                alias = aliasOf(id), session = session, inbox = own.encode(),
                                peer = Json.stringify(message.reply.wire() + mapOf("key" to peerKey, "opened" to true)),
                                createdAt = now, updatedAt = now, expiresAt = now + 86_400_000L,
                            )
                            store.saveMarketOrder(record)
                            // The buyer's follow-ups come to the enquiry's own inbox, as an order's do.
                            runCatching { send(record, OrderChatMessage.Hello(ChatAddress(own.mailboxId, own.write)), true) }
                        }
                        store.db.insertWithOnConflict("order_message", null, android.content.ContentValues().apply {
                            put("id", idem()); put("order_id", id); put("outgoing", 0); put("text", message.text)
                            put("at", lineTime(id)); put("expires_at", now + 86_400_000L); put("state", "received")
                        }, net.zetetic.database.sqlcipher.SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                state = state.copy(account = account.exportState(key.copyOf()))
                settings.saveSetting(SHOP_CHAT, state.encode())
            } finally {
                key.fill(0)
            }
            net { relay.ack(inbound, read) }
            changes.value = changes.value + 1
        }
    }

    /** Reads [envelope] in the session of the [role] record (order or enquiry) whose buyer is [peerKey]; false when none can. */
    private fun followUp(envelope: app.relay.crypto.native_.InboundEnvelope, peerKey: String, role: String): Boolean {
        val record = store.marketOrders().firstOrNull { it.role == role && peerOf(it)?.get("key") == peerKey } ?: return false
        val key = stateKey()
        val (plain, state) = try {
            val session = CryptoSession.restore(record.session ?: return false, key.copyOf())
            (runCatching { session.decrypt(envelope) }.getOrNull() ?: return false) to session.exportState(key.copyOf())
        } finally {
            key.fill(0)
        }
        val text = unwire(String(plain, Charsets.UTF_8)) as? OrderChatMessage.Text
        plain.fill(0)
        val now = lineTime(record.id)
        if (text != null) {
            store.db.insertWithOnConflict("order_message", null, android.content.ContentValues().apply {
                put("id", text.id); put("order_id", record.id); put("outgoing", 0); put("text", text.text)
                put("at", now); put("expires_at", record.expiresAt ?: (now + CHAT_KEEP_MS)); put("state", "received")
            }, net.zetetic.database.sqlcipher.SQLiteDatabase.CONFLICT_IGNORE)
        }
        store.saveMarketOrder(record.copy(session = state, unread = record.unread || text != null, updatedAt = now))
        return true
    }

    /**
     * Publishes the shop's chat bundle for buyers (Trace.open reads it): the chat account's keys
     * with a fresh signed fallback prekey and the two inboxes, signed by the shop's key and valid
     * for 30 days; the chat state then counts as published. Does nothing without a shop or chat state.
     */
    suspend fun publishShopChat() {
        val shop = market.stored() ?: return
        val state = settings.setting()?.let { runCatching { AtomicFU.decode(it) }.getOrNull() } ?: return
        val key = stateKey()
        val (identity, fallback, pickle) = try {
            val account = CryptoAccount.restore(state.account, key.copyOf())
            val fallback = account.rotateFallbackPrekey()
            Triple(account.publicIdentity(), fallback, account.exportState(key.copyOf()))
        } finally {
            key.fill(0)
        }
        val bundle = ShopChatBundle(
            shop.id, state.version + 1, clock() + 2_592_000_000L, identity.curve25519, identity.ed25519,
            OrderRules.tag(Base64.getDecoder().decode(fallback.oneTimeKey)), fallback.oneTimeKey, fallback.signature,
            ChatAddress(state.orderInbox.mailboxId, state.orderInbox.write),
            ChatAddress(state.enquiryInbox.mailboxId, state.enquiryInbox.write),
        )
        net { signShopChat(bundle, market.client, shop.id, shop) }
        settings.saveSetting(SHOP_CHAT, state.copy(account = pickle, version = bundle.version, published = true).encode())
    }

    /** Every stored order as a summary row. */
    @Suppress("UNCHECKED_CAST")
    suspend fun orders(): List<OrderSummary> = PhoneOrdersOrdersLambda(this, 0).invoke() as List<OrderSummary>

    /** The seller orders that need attention, with their next due date. */
    @Suppress("UNCHECKED_CAST")
    suspend fun dashboardOrders(): List<DashboardOrder> = PhoneOrdersOrdersLambda(this, 1).invoke() as List<DashboardOrder>

    /**
     * The seller dashboard: the orders that need attention, the earnings, and the shop's rating
     * over its listings' reviews (weighted by review count; null without a shop or any review).
     */
    suspend fun dashboard(): SellerDashboard {
        val open = dashboardOrders()
        val earnings = earnings()
        val rating = try {
            val shop = market.myShop()
            val ratings = shop.listings.mapNotNull { listing ->
                net { client.reviews((listing as app.spirit.identity.MyListing).id).rating }
            }
            val count = ratings.sumOf { it.count }
            if (count == 0L) null
            else ListingRating(count, ratings.sumOf { it.average * it.count } / count)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // The rating is optional on the dashboard; the orders and earnings still show.
            null
        }
        return SellerDashboard(earnings, open, rating)
    }

    /** The shop's net amounts by where they stand. */
    suspend fun earnings(): Earnings = PhoneOrdersOrdersLambda(this, 2).invoke() as Earnings

    /** Mailbox id to chat kind ('o' order inbox, 'm' enquiry, 'u' buyer order chat). */
    @Suppress("UNCHECKED_CAST")
    suspend fun mailboxKinds(): Map<String, Char> = PhoneOrdersOrdersLambda(this, 3).invoke() as Map<String, Char>

    /** Marks an order's chat as read. */
    fun markOpened(orderId: String) {
        val record = store.marketOrder(orderId) ?: return
        if (!record.unread) return
        store.saveMarketOrder(record.copy(unread = false))
        changes.value = changes.value + 1
    }

    /**
     * Runs a market call for the wallet, turning the market's refusals into the wallet's codes:
     * a state conflict, missing credit, paused payments, or the market's own error name.
     */
    suspend fun refusals(block: suspend () -> Any?): Any? = try {
        block()
    } catch (e: MarketException) {
        throw WalletProblem(
            when {
                e.status == 409 || e.code == "conflict" || e.code == "stale_state" -> "conflict"
                e.status == 402 || e.code == "not_enough_credit" -> "not_enough_credit"
                e.status == 503 || e.code == "paused" -> "paused"
                else -> e.code
            },
        )
    }

    /** Refreshes a buyer order's view from the relay, signed with the order key. */
    suspend fun refreshBuyer(orderId: String) {
        val record = buyerRecord(orderId)
        val view = net { client.order(orderId, signer(record), nextTime(record)) }
        val old = record.view?.let { decode(it) }
        if (old == null || old.stateVersion != view.stateVersion) save(buyerRecord(orderId), view)
    }

    /**
     * Refreshes this phone's shop orders: a changed view is stored, an unknown order becomes a
     * new seller record.
     */
    suspend fun refreshShopOrders() {
        val views = net { market.asSeller { c, shopId, signer -> c.shopOrders(shopId, signer) } } ?: return
        for (view in views) {
            val record = store.marketOrder(view.id)
            if (record == null) {
                val now = clock()
                val title = runCatching { market.listing(view.listingId)?.title }.getOrNull() ?: view.listingId
                save(
                    MarketOrderRecord(
                        id = view.id, role = "seller", shopId = view.shopId, listingId = view.listingId,
                        title = title, price = view.price, alias = aliasOf(view.id),
                        createdAt = now, updatedAt = now,
                    ),
                    view,
                )
            } else if (record.view?.let { decode(it) }?.stateVersion != view.stateVersion) {
                save(record, view)
            }
        }
    }

    /**
     * Takes a cancelled, declined or expired buyer order's reserve back into the wallet by revealing its
     * refund secret; runs once (the refund secret is cleared afterwards).
     */
    suspend fun autoReturn(orderId: String) {
        val phone = wallet ?: return
        val record = buyerRecord(orderId)
        val refund = record.refund ?: return
        val view = record.view?.let { decode(it) } ?: return
        // Only an order that ended without completing while its reserve is still held.
        if (view.state !in RETURNABLE || view.reserve != "reserved") return
        val secret = Base64.getUrlDecoder().decode(refund)
        try {
            phone.receiveFromOrder(
                "order_return", orderId, view.price, view.payoutCls ?: "", view.payoutPeriod ?: "",
                object : WalletEngine.ReserveCall {
                    override suspend fun send(idem: String, inputs: List<*>, outputs: ArrayList<*>): Any? {
                        val money = net {
                            client.returnReserve(
                                orderId, secret, idem, outputs.map { it as WalletClient.Output },
                                signer(record), nextTime(record),
                            )
                        }
                        save(buyerRecord(orderId), money.order)
                        return money.signatures
                    }
                },
            )
        } finally {
            secret.fill(0)
        }
        store.marketOrder(orderId)?.let { store.saveMarketOrder(it.copy(refund = null)) }
        backupChanged()
    }

    /** Releases the shop's settled earnings into the wallet for every completed seller order. */
    suspend fun autoRelease() {
        val phone = wallet ?: return
        for (record in store.marketOrders().filter { it.role == "seller" }) {
            val view = record.view?.let { decode(it) } ?: continue
            if (view.state != "COMPLETED" || view.reserve != "reserved") continue
            val hold = view.holdUntil
            if (hold != null && hold > clock()) continue
            phone.receiveFromOrder(
                "order_release", record.id, view.price - view.fee, view.payoutCls ?: "",
                view.payoutPeriod ?: "",
                PayCallReserve(this, record.id, 1),
            )
        }
    }

    // ---- record fields ----------------------------------------------------------------------

    private fun peerOf(record: MarketOrderRecord): Map<String, Any?>? =
        record.peer?.let { runCatching { Json.parse(it) as Map<String, Any?> }.getOrNull() }

    private fun peerJson(reply: ChatAddress, record: MarketOrderRecord): String =
        Json.stringify((peerOf(record) ?: emptyMap()) + reply.wire() + ("opened" to true))

    private fun ownMailboxOf(record: MarketOrderRecord): OwnMailbox? = record.inbox?.let { raw ->
        runCatching {
            @Suppress("UNCHECKED_CAST")
            val fields = Json.parse(raw) as Map<String, Any?>
            OwnMailbox(fields["id"] as String, fields["read"] as String, fields["admin"] as String, fields["write"] as String)
        }.getOrNull()
    }

    companion object {
        /** Order states after which nothing more happens to the order. */
        val FINAL = setOf("COMPLETED", "CANCELLED", "DECLINED", "REFUNDED", "EXPIRED")

        /** Order states whose held reserve goes back to the buyer. */
        val RETURNABLE = setOf("CANCELLED", "DECLINED", "EXPIRED", "REFUNDED")

        /** How long an incoming chat line is kept when its order has no expiry: 30 days. */
        const val CHAT_KEEP_MS = 2_592_000_000L

        /** The setting holding the shop's chat state (ShopChatState.encode). */
        const val SHOP_CHAT = "market_shop_chat"

        /** An own inbox as the relay client reads it. */
        fun inbound(mailbox: OwnMailbox): InboundMailbox =
            InboundMailbox(MailboxId(mailbox.mailboxId), ReadCapability(mailbox.read, 0), ReadCapability(mailbox.admin, 4))

        /** A summary row: the state comes from the stored view when it decodes. */
        fun summary(record: MarketOrderRecord): OrderSummary {
            val view = record.view?.let { runCatching { OrderView.from(Json.parse(it)) }.getOrNull() }
            return OrderSummary(
                id = record.id, role = record.role, title = record.title, alias = record.alias,
                price = record.price, state = view?.state, unread = record.unread,
                updatedAt = record.updatedAt,
                disputed = view?.dispute != null && view.dispute?.state != "DECIDED",
            )
        }

        /** A short public name for a buyer on the seller's side, derived from the order id. */
        fun aliasOf(orderId: String): String = "Buyer " + orderId.takeLast(4).uppercase()

        /** The view as the market sends it, so OrderView.from reads it back unchanged. */
        fun encodeView(view: OrderView): String = Json.stringify(
            mapOf(
                "id" to view.id, "shopId" to view.shopId, "listingId" to view.listingId,
                "listingVersion" to view.listingVersion, "price" to view.price, "fee" to view.fee,
                "currency" to view.currency, "state" to view.state, "stateVersion" to view.stateVersion,
                "reserve" to view.reserve, "acceptBy" to view.acceptBy,
                "autoCompleteAt" to view.autoCompleteAt, "holdUntil" to view.holdUntil,
                "payoutCls" to view.payoutCls, "payoutPeriod" to view.payoutPeriod,
                "events" to view.events.map { mapOf("seq" to it.seq, "type" to it.type, "actor" to it.actor, "at" to it.at) },
                "orderCurve" to view.orderCurve,
                "dispute" to view.dispute?.let {
                    mapOf("state" to it.state, "deadline" to it.deadline, "decision" to it.decision, "reason" to it.reason, "id" to it.id)
                },
            ),
        )

        /** An order chat message as it travels inside the encrypted envelope. */
        fun wire(message: OrderChatMessage): Map<String, Any?> = when (message) {
            is OrderChatMessage.Open -> mapOf("type" to "open", "orderId" to message.orderId, "reply" to message.reply.wire())
            is OrderChatMessage.Hello -> mapOf("type" to "hello", "reply" to message.reply.wire())
            is OrderChatMessage.Enquiry -> mapOf(
                "type" to "enquiry", "listingId" to message.listingId, "reply" to message.reply.wire(), "text" to message.text,
            )
            is OrderChatMessage.Text -> mapOf("type" to "text", "id" to message.id, "text" to message.text)
            OrderChatMessage.Update -> mapOf("type" to "update")
        }

        /** Reads a message written by [wire]; anything malformed or unknown gives null. */
        @Suppress("UNCHECKED_CAST")
        fun unwire(text: String): OrderChatMessage? = runCatching {
            val o = Json.parse(text) as Map<String, Any?>
            fun reply(): ChatAddress {
                val r = o["reply"] as Map<String, Any?>
                return ChatAddress(r["mailboxId"] as String, r["writeToken"] as String)
            }
            when (o["type"]) {
                "open" -> OrderChatMessage.Open((o["orderId"] as String).also { require(OrderChatMessage.ORDER.matches(it)) }, reply())
                "hello" -> OrderChatMessage.Hello(reply())
                "enquiry" -> OrderChatMessage.Enquiry(o["listingId"] as String, reply(), (o["text"] as String).take(4000))
                "text" -> OrderChatMessage.Text((o["id"] as String).also { require(OrderChatMessage.ID.matches(it)) }, (o["text"] as String).take(4000))
                "update" -> OrderChatMessage.Update
                else -> null
            }
        }.getOrNull()
    }
}
