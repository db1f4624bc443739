/*
 * The phone's side of the market: the market client (its signing times kept in the settings), and
 * the shop this phone owns, if any. The shop's signing key is a native account stored encrypted
 * under the state key, with the shop's id and handle, in the "market_shop" setting; saving a shop
 * signals a backup change. Seller calls run through asSeller with the stored shop as signer. The
 * market's policy comes as a bundle signed by the market root key for this app's audience; it is
 * checked, read and kept until it expires.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.ShopKey
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.network.ReadCapability
import app.relay.storage.SecureDatabase
import app.spirit.identity.BackupGallery
import app.spirit.identity.Json
import app.spirit.identity.MarketArea
import app.spirit.identity.MarketBundles
import app.spirit.identity.MarketCategory
import app.spirit.identity.MarketClient
import app.spirit.identity.MarketDisputePolicy
import app.spirit.identity.MarketGroup
import app.spirit.identity.MarketLimits
import app.spirit.identity.MarketOrderTiming
import app.spirit.identity.MarketPolicy
import app.spirit.identity.MarketReason
import app.spirit.identity.MyShop
import app.spirit.identity.ShopSigner
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class PhoneMarket(
    gallery: BackupGallery,
    store: SecureDatabase,
    private val keyProvider: () -> ByteArray?,
    private val onBackupChanged: () -> Unit,
) : MarketRepository {
    /** The market's configuration: its URL (account), root key (key) and audience (index). */
    val config: BackupGallery = gallery
    val db: SecureDatabase = store

    val client = MarketClient(
        ReadCapability(config.account, 8),
        { db.setting("market_last_time")?.toLongOrNull() ?: 0L },
        { db.saveSetting("market_last_time", it.toString()) },
    )

    /** Raised whenever the shop or its listings change. */
    val changes = MutableStateFlow(0L)
    val listingsChanges = MutableStateFlow(0L)

    @Volatile private var cached: Stored? = null

    /** This phone's shop: its id, handle and signing key, which signs the shop's requests. */
    class Stored(val id: String, val handle: String, val key: ShopKey) : ShopSigner {
        private val account get() = key.account as CryptoAccount

        override fun getSellerKey(): String = nativeCall { account.publicIdentity().ed25519 }

        override fun sign(payload: ByteArray): String = synchronized(key.lock) { nativeCall { account.signIdentityRequest(payload) } }

        override fun toString() = "PhoneMarket.Stored($id)"
    }

    /** The stored shop, or null when this phone has none (or the state key is locked away). */
    @Synchronized
    fun stored(): Stored? {
        cached?.let { return it }
        val fields = db.setting("market_shop")?.split("\n")?.takeIf { it.size == 3 } ?: return null
        val secret = keyProvider() ?: return null
        return try {
            Stored(fields[0], fields[1], ShopKey(nativeCall { CryptoAccount.restore(fields[2], secret.copyOf()) }))
                .also { cached = it }
        } finally {
            secret.fill(0)
        }
    }

    /** Keeps [key] as this phone's shop [id] with [handle], replacing any earlier one. */
    @Synchronized
    fun save(id: String, handle: String, key: ShopKey) {
        val secret = checkNotNull(keyProvider()) { "state key unavailable" }
        val state = try {
            synchronized(key.lock) { nativeCall { (key.account as CryptoAccount).exportState(secret.copyOf()) } }
        } finally {
            secret.fill(0)
        }
        db.saveSetting("market_shop", "$id\n$handle\n$state")
        cached = Stored(id, handle, key)
        onBackupChanged()
        changes.value = changes.value + 1
    }

    /** The stored shop; a phone without one can't do seller work. */
    fun requireShop(): Stored = stored() ?: throw IllegalStateException("This phone has no shop.")

    /** Runs [block] with the client, the shop's id and the shop as signer; null when there is no shop. */
    suspend fun <T> asSeller(block: suspend (MarketClient, String, Stored) -> T): T? {
        val shop = stored() ?: return null
        return block(client, shop.id, shop)
    }

    /** The shop's profile and listings as the market has them. */
    suspend fun myShop(): MyShop = requireShop().let { shop -> io { client.myShop(shop.id, shop) } }

    /** The market policy last taken, until it expires; null before the first. */
    @Volatile var cachedPolicy: MarketPolicy? = null
        private set

    /** The key the market blind-signs review tokens with (the policy's reviewKey, SPKI DER); null until a policy names one. */
    @Volatile var reviewKey: ByteArray? = null
        private set

    /**
     * The market's policy, as the market root signs it: checked, read and kept until it expires (or
     * fetched again when [refetch]). A policy that fails its check leaves the market unavailable.
     */
    override suspend fun policy(refetch: Boolean): MarketPolicy {
        cachedPolicy?.takeIf { !refetch && it.expiresMs > System.currentTimeMillis() }?.let { return it }
        val checked = check(io { client.policyEnvelope() }, "policy", "policy")
        val bundle = (checked as? MarketBundles.Verdict.Ok)?.bundle ?: throw MarketUnavailableException()
        return readPolicy(bundle).also { cachedPolicy = it }
    }

    /**
     * Checks a signed bundle ({"payload": text, "signature": base64}): the root key's Ed25519
     * signature over the payload, this app's audience, the [kind] and [id] asked for, and expiry.
     */
    fun check(envelope: String, kind: String, id: String, now: Long = System.currentTimeMillis()): MarketBundles.Verdict {
        val outer = runCatching { AtomicFU.asObject(Json.parse(envelope)) }.getOrNull() ?: return refused("malformed")
        val payload = outer["payload"] as? String ?: return refused("malformed")
        val signature = runCatching { Base64.getDecoder().decode(outer["signature"] as String) }.getOrNull() ?: return refused("malformed")
        // The raw 32-byte root key behind the fixed X.509 prefix of an Ed25519 key.
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + config.key
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki)))
        verifier.update(payload.toByteArray(Charsets.UTF_8))
        if (!runCatching { verifier.verify(signature) }.getOrDefault(false)) return refused("bad_signature")
        val body = runCatching { AtomicFU.asObject(Json.parse(payload)) }.getOrNull() ?: return refused("malformed")
        if (body["audience"] != config.index) return refused("wrong_audience")
        if (body["kind"] != kind || body["id"] != id) return refused("wrong_bundle")
        val expires = body["expiresMs"] as? Long ?: return refused("malformed")
        if (expires <= now) return refused("expired")
        val data = (body["data"] as? Map<*, *>)?.let { AtomicFU.asObject(it) } ?: return refused("malformed")
        return MarketBundles.Verdict.Ok(MarketBundles.Bundle(kind, id, body["sequence"] as? Long ?: 0L, expires, data))
    }

    private fun refused(reason: String): MarketBundles.Verdict = MarketBundles.Verdict.Refused(reason)

    /** Reads a checked policy bundle's data into the policy the market's screens and orders use. */
    private fun readPolicy(bundle: MarketBundles.Bundle): MarketPolicy {
        val data = AtomicFU.asObject(bundle.data)
        fun objects(key: String) = (data[key] as? List<*>).orEmpty().map { AtomicFU.asObject(it) }
        fun int(key: String, o: Map<String, Any?>) = AtomicFU.long_(key, o).toInt()
        val limits = AtomicFU.asObject(data["limits"])
        val orders = AtomicFU.asObject(data["orders"])
        val dispute = AtomicFU.asObject(data["dispute"])
        AtomicFU.optString("reviewKey", data)?.let { reviewKey = Base64.getDecoder().decode(it) }
        return MarketPolicy(
            bundle.sequence, bundle.expiresMs,
            objects("groups").mapTo(ArrayList()) { MarketGroup(AtomicFU.string("id", it), AtomicFU.string("name", it)) },
            objects("categories").mapTo(ArrayList()) {
                MarketCategory(
                    AtomicFU.string("id", it), AtomicFU.optString("parent", it), AtomicFU.string("name", it),
                    AtomicFU.optString("description", it) ?: "", AtomicFU.string("group", it), AtomicFU.string("state", it),
                    AtomicFU.bool("newListings", it), AtomicFU.optString("policyMessage", it) ?: "",
                    it["minPrice"] as? Long, it["maxPrice"] as? Long,
                )
            },
            objects("areas").mapTo(ArrayList()) { MarketArea(AtomicFU.string("id", it), AtomicFU.string("name", it), AtomicFU.string("region", it)) },
            (data["radiiKm"] as? List<*>).orEmpty().map { (it as Long).toInt() },
            objects("reasons").mapTo(ArrayList()) { MarketReason(AtomicFU.string("id", it), AtomicFU.string("label", it)) },
            MarketLimits(
                int("maxPhotos", limits), int("titleMin", limits), int("titleMax", limits), int("descriptionMin", limits),
                int("descriptionMax", limits), AtomicFU.long_("priceMin", limits), AtomicFU.long_("priceMax", limits),
                int("deliveryDaysMax", limits), int("reportNoteMax", limits),
            ),
            MarketOrderTiming(
                AtomicFU.long_("unpaidMinutes", orders), AtomicFU.long_("acceptMinutes", orders),
                AtomicFU.long_("autoCompleteMinutes", orders), AtomicFU.long_("holdMinutes", orders), AtomicFU.long_("feeBps", orders),
            ),
            MarketDisputePolicy(
                AtomicFU.long_("deadlineDays", dispute), int("maxItems", dispute), AtomicFU.long_("maxItemBytes", dispute),
                AtomicFU.long_("supportKeyVersion", dispute), Base64.getDecoder().decode(AtomicFU.string("supportPublicKey", dispute)),
            ),
        )
    }

    /** Runs market work off the main thread. */
    suspend fun <T> io(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
}

private inline fun <T> nativeCall(block: () -> T): T = try {
    block()
} catch (e: CryptoException) {
    throw CryptoFailure(CryptoFailure.Reason.valueOf(e.javaClass.simpleName))
}
