/*
 * The phone's side of the market: the market client (its signing times kept in the settings), and
 * the shop this phone owns, if any. The shop's signing key is a native account stored encrypted
 * under the state key, with the shop's id and handle, in the "market_shop" setting; saving a shop
 * signals a backup change. Seller calls run through asSeller with the stored shop as signer.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.ShopKey
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.network.ReadCapability
import app.relay.storage.SecureDatabase
import app.spirit.identity.BackupGallery
import app.spirit.identity.MarketClient
import app.spirit.identity.MyShop
import app.spirit.identity.ShopSigner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class PhoneMarket(
    gallery: BackupGallery,
    store: SecureDatabase,
    private val keyProvider: () -> ByteArray?,
    private val onBackupChanged: () -> Unit,
) {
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

    /** Runs market work off the main thread. */
    suspend fun <T> io(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)
}

private inline fun <T> nativeCall(block: () -> T): T = try {
    block()
} catch (e: CryptoException) {
    throw CryptoFailure(CryptoFailure.Reason.valueOf(e.javaClass.simpleName))
}
