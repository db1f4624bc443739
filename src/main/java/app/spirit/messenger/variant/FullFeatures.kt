/*
 * Builds the optional commerce services (market, wallet, orders) from app configuration and
 * exposes each one only when its feature switch is on. The market is built first, and orders exist
 * only when a market does, using its account; wallet is independent and handed to orders even when
 * null. Market and orders share the secure database, the state-key provider and one callback that
 * marks the backup out of date. Callers should use the active accessors, which combine "was built"
 * with "switch is on".
 */
package app.spirit.messenger.variant

import android.content.Context
import app.relay.crypto.OrderSession
import app.relay.network.ReadCapability
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import app.relay.storage.SpiritKeyring
import app.spirit.identity.BackupGallery
import app.spirit.identity.DisputeClient
import app.spirit.identity.OrderClient
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.AppConfig
import app.spirit.messenger.data.FeatureSwitches
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.PhoneAvatarStudio
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.PhoneWallet
import app.spirit.messenger.data.SettingsStore
import java.util.Base64

/**
 * Full variant: the messenger plus the commerce features.
 *
 * [activeMarket], [activeGallery], [activeOrders] and [activeWallet]
 * return null unless the matching feature switch is on.
 */
class FullFeatures(
    val context: Context,
    val config: AppConfig,
    val database: SecureDatabase,
    val stateKey: () -> ByteArray,
    val keyring: () -> SpiritKeyring?,
) {
    /**
     * Given to market, orders, gallery and avatar studio: a change marks an existing backup out of
     * date, so the next sync uploads it.
     */
    val backupChanged: () -> Unit = { if (database.backupKeys() != null) database.setBackupDirty(true) }

    /**
     * Computed once when the object is built; the active accessors below all check against this
     * set.
     */
    val on: Set<FeatureSwitches.Feature> =
        OrderRules.current(context)

    val backup: BackupSettings = BackupSettings()

    /**
     * Yields null when any of the three market settings is null or blank.
     */
    val market: PhoneMarket? =
        if (config.marketUrl.isNullOrBlank() || config.marketRootKey.isNullOrBlank() ||
            config.marketAudience.isNullOrBlank()
        ) {
            null
        } else {
            // A key that is not valid Base64, or that decodes to any length other than 32 bytes
            // (for example 16), leaves rootKey null and so the market null.
            val rootKey = runCatching { Base64.getDecoder().decode(config.marketRootKey) }
                .getOrNull()?.takeIf { it.size == 32 }
            if (rootKey == null) null
            else PhoneMarket(
                gallery = BackupGallery(
                    marketUrl = config.marketUrl,
                    rootKey = rootKey,
                    audience = config.marketAudience,
                ),
                store = database,
                keyProvider = stateKey,
                onBackupChanged = backupChanged,
            )
        }

    /**
     * Only null is checked here, unlike the market's blank checks; any missing wallet setting
     * leaves wallet null.
     */
    val wallet: PhoneWallet? =
        if (config.walletUrl == null || config.payoutsUrl == null ||
            config.walletKeylistSpki == null
        ) {
            null
        } else {
            val keylist = Base64.getDecoder().decode(config.walletKeylistSpki)
            val cap = ReadCapability(config.walletUrl, 7)
            val payouts = ReadCapability(config.payoutsUrl, 7)
            PhoneWallet(
                db = database,
                engine = WalletEngine(WalletClient(cap, payouts), PinGuard(database, 28), keylist),
            )
        }

    /**
     * Null whenever market is null; otherwise it reuses the market's account for the order, peek
     * and dispute clients.
     */
    val orders: PhoneOrders? =
        market?.let { marketValue ->
            val session = OrderSession(ReadCapability(config.relayUrl))
            val account = marketValue.config.account
            PhoneOrders(
                store = database,
                backup = backup,
                session = session,
                market = marketValue,
                wallet = wallet,
                client = OrderClient(ReadCapability(account, 8)),
                stateKey = stateKey,
                onBackupChanged = backupChanged,
                disputeClient = DisputeClient(ReadCapability(account, 8)),
                peekClient = OrderClient(ReadCapability(account, 8)),
                // Built-in market key; dropped unless it decodes to exactly 32 bytes.
                marketWriteKey = "KaF6pEluNJY2y50U2odrtKLsVr2Dh9dJo/9UAkr9kRs="
                    .takeIf { it.isNotBlank() }
                    ?.let { runCatching { Base64.getDecoder().decode(it.trim()) }.getOrNull() }
                    ?.takeIf { it.size == 32 },
            )
        }

    @Volatile var gallery: PhoneGallery? = null

    @Volatile var avatarStudio: PhoneAvatarStudio? = null

    /**
     * Returns an empty map when activeOrders is null, i.e. no market was configured or the Market
     * switch is off.
     */
    suspend fun issuePeekTokens(jobs: Set<ByteArray>): Map<String, ByteArray> =
        activeOrders?.run { issuePeekTokens(jobs) } ?: emptyMap()

    suspend fun notifyingMailboxes(): Map<String, Long> =
        activeOrders?.run { notifyingMailboxes() } ?: emptyMap()

    val activeMarket: PhoneMarket?
        get() = market?.takeIf { FeatureSwitches.Feature.Market in on }

    val activeGallery: PhoneGallery?
        get() = gallery?.takeIf { FeatureSwitches.Feature.Gallery in on }

    /**
     * Gated on the Market switch, the same one as activeMarket, so turning off Market also hides
     * orders.
     */
    val activeOrders: PhoneOrders?
        get() = orders?.takeIf { FeatureSwitches.Feature.Market in on }

    val activeWallet: PhoneWallet?
        get() = wallet?.takeIf { FeatureSwitches.Feature.Wallet in on }

    /**
     * Inner class, so every call reads and writes the enclosing object's database.
     */
    inner class BackupSettings : SettingsStore {
        override fun setting(key: String): String? = database.setting(key)
        override fun saveSetting(key: String, value: String?) = database.saveSetting(key, value)

        // The stored market shop chat setting.
        fun setting(): String? = database.setting("market_shop_chat")
    }
}
