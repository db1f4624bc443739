/*
 * Data steps the app's screens call and no part of the data layer declared: the buyer's own order
 * actions, sending a chat line on an order, the signed catalogue's listings and a listing's
 * reviews.
 */
package app.spirit.messenger.data

import app.spirit.identity.ListingVideo
import app.spirit.identity.MarketBundles
import app.spirit.identity.MarketListing
import app.spirit.identity.MarketShopRef
import app.spirit.identity.OrderChatMessage
import app.spirit.identity.ReviewRecord
import app.spirit.identity.ReviewToken
import kotlinx.atomicfu.AtomicFU
import java.util.UUID

/** The buyer runs [path] (cancel, accept-delivery or revision) on the stored order. */
internal suspend fun PhoneOrders.buyerAction(orderId: String, path: String) = guarded {
    val record = buyerRecord(orderId)
    val view = record.view?.let { decode(it) } ?: throw OrderProblem("This order is not ready yet.")
    val updated = net { client.action(view.stateVersion, nextTime(record), signer(record), orderId, path, idem()) }
    save(buyerRecord(orderId), updated)
    nudge(orderId)
}

/**
 * Gets the token a completed buyer order's review is posted with: a random serial blinded for the
 * market's review key (kept as Requested, so an unfinished request resumes with the same blinding),
 * blind-signed by the market for this order, then unblinded into the token (Ready).
 */
internal suspend fun PhoneOrders.requestReviewToken(orderId: String) = guarded {
    val record = buyerRecord(orderId)
    val requested = app.relay.crypto.PinLayer.decode(record.review) as? ReviewRecord.Requested
    val spki = market.reviewKey ?: run { market.policy(true); market.reviewKey }
        ?: throw OrderProblem("Reviews are not available yet. Please try again later.")
    val serial = requested?.serial ?: ByteArray(32).also { random.nextBytes(it) }
    val keyId = requested?.keyId ?: java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(app.relay.crypto.Tickets.keyId(spki))
    val blinder = requested?.let { app.relay.crypto.TicketBlinder.resume(it.state) } ?: app.relay.crypto.TicketBlinder(spki, serial)
    if (requested == null) {
        store.saveMarketOrder(buyerRecord(orderId).copy(review = ReviewRecord.Requested(record.listingId, keyId, serial, blinder.exportState()).encode()))
        backupChanged()
    }
    val signature = net { disputes.reviewToken(orderId, blinder.native_.blindedMessage(), signer(record), nextTime(record)) }
    val token = ReviewToken(record.listingId, keyId, serial, blinder.finalize(signature))
    store.saveMarketOrder(buyerRecord(orderId).copy(review = ReviewRecord.Ready(token).encode()))
    backupChanged()
    changes.value = changes.value + 1
}

/**
 * Sends [text] on the order's chat: the line is stored as sending first, then marked sent or
 * failed, so the screen shows it at once and a failure stays visible.
 */
internal suspend fun PhoneOrders.sendText(orderId: String, text: String, quiet: Boolean) {
    val record = store.marketOrder(orderId) ?: throw OrderProblem("This order is not on this phone.")
    val id = UUID.randomUUID().toString().replace("-", "")
    val now = clock()
    store.db.insertWithOnConflict("order_message", null, android.content.ContentValues().apply {
        put("id", id); put("order_id", orderId); put("outgoing", 1)
        put("text", text); put("at", now)
        put("expires_at", record.expiresAt ?: (now + PhoneOrders.CHAT_KEEP_MS)); put("state", "sending")
    }, net.zetetic.database.sqlcipher.SQLiteDatabase.CONFLICT_IGNORE)
    changes.value = changes.value + 1
    try {
        send(record, OrderChatMessage.Text(id, text), quiet)
        store.setOrderMessageState(id, "sent")
    } catch (e: Exception) {
        store.setOrderMessageState(id, "failed")
        throw e
    } finally {
        changes.value = changes.value + 1
    }
}

/**
 * The live catalogue as the market root signs it for this market's one country and language
 * (Ghana, in cedis): checked like the policy, then each entry read into a listing. A catalogue
 * that fails its check leaves the market unavailable.
 */
suspend fun PhoneMarket.allListings(): List<MarketListing> {
    val checked = check(io { client.catalogEnvelope(CATALOG_COUNTRY, CATALOG_LANGUAGE) }, "catalog", "$CATALOG_COUNTRY/$CATALOG_LANGUAGE")
    val bundle = (checked as? MarketBundles.Verdict.Ok)?.bundle ?: throw MarketUnavailableException()
    val data = AtomicFU.asObject(bundle.data)
    return (data["listings"] as? List<*>).orEmpty().mapNotNull { runCatching { catalogListing(AtomicFU.asObject(it)) }.getOrNull() }
}

/** One catalogue entry; entries missing a required field are skipped by the caller. */
private fun catalogListing(o: Map<String, Any?>): MarketListing = MarketListing(
    AtomicFU.string("id", o),
    AtomicFU.long_("version", o),
    MarketShopRef(AtomicFU.string("shopId", o), AtomicFU.optString("shopHandle", o) ?: "", AtomicFU.optString("shopName", o) ?: "",
        AtomicFU.optString("chatKey", o)),
    AtomicFU.string("title", o),
    AtomicFU.string("category", o),
    AtomicFU.optString("description", o) ?: "",
    AtomicFU.long_("price", o),
    AtomicFU.optString("deliveryType", o) ?: "",
    (o["deliveryDays"] as? Number)?.toInt() ?: 0,
    AtomicFU.optString("area", o),
    (o["radiusKm"] as? Number)?.toInt(),
    (o["media"] as? List<*>).orEmpty().filterIsInstance<String>().toCollection(ArrayList()),
    o["available"] as? Boolean ?: true,
    ListingVideo.parse(o["video"]),
    null,
    null,
    (o["listedDay"] as? Number)?.toLong(),
)

/** The listed one by [id], or null when the catalogue no longer has it. */
suspend fun PhoneMarket.listing(id: String): MarketListing? = allListings().firstOrNull { it.id == id }

private const val CATALOG_COUNTRY = "GH"
private const val CATALOG_LANGUAGE = "en"

/** A listing's public rating and reviews, read from the market's review board. */
suspend fun PhoneMarket.reviews(listingId: String): app.spirit.identity.ListingReviews =
    io { app.spirit.identity.OrderClient(client.transport).reviews(listingId) }

/** This phone's shop, or null when it has none. */
fun MarketRepository.shop(): ShopInfo? = (this as? PhoneMarket)?.stored()?.let { ShopInfo(it.id, it.handle) }

/**
 * The contact requests the requests screen lists: incoming ones that were verified, deferred or
 * rejected, and this phone's own still waiting or declined; others are not listed.
 */
fun Messenger.requests(): List<RequestSummary> = store.requests().mapNotNull { r ->
    val kind = when (r.direction) {
        app.relay.storage.RequestDirection.INCOMING -> when (r.state) {
            app.relay.storage.RequestState.VERIFIED -> RequestKind.IncomingVerified
            app.relay.storage.RequestState.DEFERRED -> RequestKind.IncomingDeferred
            app.relay.storage.RequestState.REJECTED -> RequestKind.IncomingRejected
            else -> null
        }
        app.relay.storage.RequestDirection.OUTGOING -> when (r.state) {
            app.relay.storage.RequestState.AWAITING_REPLY -> RequestKind.OutgoingWaiting
            app.relay.storage.RequestState.DECLINED -> RequestKind.OutgoingDeclined
            else -> null
        }
    } ?: return@mapNotNull null
    RequestSummary(r.requestId, r.username, kind)
}

/** This account's own profile photo, or null when none is set. */
fun Messenger.ownPhoto(): OwnPhoto? = store.profilePhoto("@me")?.let { OwnPhoto(it.jpeg, it.fromAvatarStudio) }

/**
 * Opens this phone's shop: a fresh seller key signs the shop's creation under [handle], and the
 * market's new shop id is kept with that key.
 */
suspend fun PhoneMarket.createShop(handle: String, name: String, bio: String) {
    val key = app.relay.crypto.ShopKey(app.relay.crypto.native_.CryptoAccount.generate())
    val signer = PhoneMarket.Stored("", handle, key)
    val id = io { client.createShop(handle, name, bio, signer, System.currentTimeMillis()) }
    save(id, handle, key)
}

/** The incoming contact requests still waiting for an answer (verified or deferred). */
fun Messenger.loadIncoming(): List<RequestSummary> =
    requests().filter { it.kind == RequestKind.IncomingVerified || it.kind == RequestKind.IncomingDeferred }

/** Uploads a listing's video clip; the market answers with its hash and length. */
suspend fun PhoneMarket.uploadVideo(listingId: String, bytes: ByteArray): Pair<String, Long> {
    val shop = requireShop()
    return io { client.uploadVideo(shop.id, shop, listingId, bytes) }
}

/** Sends the saved listing at [rowVersion] for review under the policy [policySequence]; the new row version. */
suspend fun PhoneMarket.submit(listingId: String, rowVersion: Long, policySequence: Long): Long {
    val shop = requireShop()
    // My listings reloads on the market's change.
    return io { client.action(shop.id, shop, listingId, "submit", mapOf("rowVersion" to rowVersion, "policySequence" to policySequence)) }
        .also { changes.value = changes.value + 1 }
}

/** The catalogue's listings in [group]'s categories. */
suspend fun PhoneMarket.listings(group: app.spirit.identity.MarketGroup): List<MarketListing> {
    val policy = policy(false)
    return allListings().filter { policy.category(it.category)?.group == group.id }
}

/**
 * One contact as its profile shows it: username, the safety number of this account's and the
 * contact's identity keys, whether the keys were verified or changed since, and their photo; null
 * for a contact this phone doesn't hold.
 */
suspend fun Messenger.contactDetails(contactId: String): ContactDetails? = work {
    val contact = store.contact(contactId) ?: return@work null
    val mine = engine.publicIdentity()
    val number = app.relay.crypto.native_.Relay_cryptoKt.safetyNumber(
        app.relay.crypto.native_.PublicIdentity(mine.ed25519, mine.curve25519, mine.fingerprint),
        app.relay.crypto.native_.PublicIdentity(contact.identityEd25519, contact.identityCurve25519, contact.fingerprint),
    )
    ContactDetails(
        contact.username,
        number,
        contact.verification == app.relay.storage.VerificationState.VERIFIED,
        contact.verification == app.relay.storage.VerificationState.CHANGED,
        store.profilePhoto(contactId)?.jpeg,
    )
}

/** Puts an incoming request aside as deferred; the messenger tries deferred requests again later. */
suspend fun Messenger.deferRequest(requestId: String) = work {
    store.request(requestId)?.let { store.saveRequest(it.copy(state = app.relay.storage.RequestState.DEFERRED)) }
    changed()
}

/** Deletes a request from this phone without answering it. */
suspend fun Messenger.discard(requestId: String) = work {
    store.deleteRequest(requestId)
    changed()
}

/** The My QR screen's code: [link] is the add-contact payload (SPIRIT1:username:digits:invite). */
class QrLink(val link: String)

/** A fresh add-contact code for the My QR screen. */
suspend fun Messenger.pinSimple(): QrLink = QrLink(work { buildQrContact() })

/** Whether contact requests are muted on [messenger] (the setting the mute switch writes). */
internal fun enabled(messenger: Messenger): Boolean = messenger.store.setting("requests.muted") == "1"

/** The follow-up of a Spirit Mode recovery run through [Messenger.work]: wipes the spirit chats and re-applies [epoch]. */
class MessengerSpiritSetUpAgainWork(private val messenger: Messenger, private val epoch: Int?, completion: Any?) : suspend () -> Unit {
    override suspend fun invoke() = messenger.spiritSetUpAgain(epoch)
}

/** Spirit Mode must be set up again on this phone: its keys were invalidated and await recovery. */
val Messenger.spiritRecoveryExists: Boolean
    get() = app.spirit.messenger.ui.spiritRecoveryNeeded()

/** Spirit Mode is on: the private flag of the capabilities this phone shares with contacts. */
val Messenger.spiritModeEnabled: Boolean
    get() = store.setting("spirit_own_caps")?.split(":")?.getOrNull(0) == "1"

/** Which chats Spirit Mode covers: all private chats (the setting setAllPrivateChats writes) or selected ones. */
val Messenger.spiritModeScope: app.spirit.ui.screens.spiritmode.SpiritScope
    get() = if (store.setting("private_chats") == "1") app.spirit.ui.screens.spiritmode.SpiritScope.All else app.spirit.ui.screens.spiritmode.SpiritScope.Selected

/** Whether new photos and videos sent in Spirit chats are protected by default. */
val Messenger.protectThemByDefault: Boolean
    get() = store.setting("protect_by_default") == "1"

suspend fun Messenger.setProtectThemByDefault(on: Boolean) {
    work { store.saveSetting("protect_by_default", if (on) "1" else "0") }
}

/** Withdraws this phone's Spirit Mode request to [contactId]: the Spirit request page's "Cancel request" (its onCancel), handed to [Messenger.work]. */
class Block(private val messenger: Messenger, private val contactId: String) : suspend () -> Unit {
    override suspend fun invoke() = messenger.cancelSpiritModeRequest(contactId)
}

/** Asks [contactId] to turn Spirit Mode [on] or off: the work the Spirit request page hands to [Messenger.work]. */
class RequestSpiritMode(private val messenger: Messenger, private val contactId: String, private val on: Boolean) : suspend () -> Unit {
    override suspend fun invoke() = messenger.requestSpiritMode(contactId, on)
}
