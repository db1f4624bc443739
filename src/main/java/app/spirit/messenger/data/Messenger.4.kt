/*
 * Builds a backup payload from the messenger's secure store, the native crypto account and
 * optional feature modules, sealing each piece of native crypto state under its own fresh random
 * key. backupPayload first builds a base payload from the identity, the contacts, the profile
 * photo and the phone gallery. Without a full feature set it returns that base as it is; otherwise
 * it rebuilds the base with wallet, shop, market order and avatar studio parts. Stored order
 * accounts and sessions are restored with a state key that is zeroed right after each restore.
 * sealedExport runs every native export while holding the lock it is given.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.OrderAccount
import app.relay.crypto.OrderSession
import app.relay.crypto.PinLayer
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.CryptoSession
import app.relay.storage.SecureDatabase
import app.spirit.identity.AvatarClient
import app.spirit.identity.BackupContact
import app.spirit.identity.BackupGallery
import app.spirit.identity.BackupMarketOrders
import app.spirit.identity.BackupOrder
import app.spirit.identity.BackupPayload
import app.spirit.identity.BackupProfilePhoto
import app.spirit.identity.BackupShop
import app.spirit.identity.BackupWallet
import app.spirit.identity.Json
import app.spirit.identity.ShopChatState
import app.spirit.identity.WalletBook
import app.spirit.messenger.variant.FullFeatures
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.flow.MutableStateFlow
import java.security.SecureRandom

/**
 * The clock supplies the current time for the privacy and protection checks on each contact, and
 * wipeAfterTenWrongPins is read once for each backup.
 */
class Messenger(
    private val store: SecureDatabase, private val engine: VodozemacEncryptionEngine, private val clock: () -> Long, private val wipeAfterTenWrongPins: () -> Boolean, internal val extras: FullFeatures?,
    private val spiritStore: SecureDatabase?, private val privacyPolicy: PhotoPrep,
)
: ProtectedV2Source, ProtectedSource
{
    private val version = MutableStateFlow(0L)
    // Volatile, so a gallery set from another thread is seen here; while it is null the backup
    // carries no gallery.
    @Volatile internal var gallery: PhoneGallery? = null

    /**
     * Collects the account, its contacts, the profile photo and the phone's gallery into one
     * backup payload; with the full feature set it also carries the wallet, the shop, the
     * market orders and the avatar studio.
     */
    suspend fun backupPayload(): BackupPayload {
        val identity = me()
        // The exported account is a 32-byte key followed by the pickled state, taken under the
        // engine's lock.
        val accountExport = sealedExport(engine.lock) { engine.account().exportState(it) }
        val contacts = ArrayList<BackupContact>()
        for (contact in store.contacts()) {
            // privacyMode is read once for the active check and once for its periodId; both the
            // active and the protected flags depend on the clock at backup time.
            contacts += BackupContact(
                contact.contactId, contact.username, contact.identityEd25519, contact.identityCurve25519,
                contact.fingerprint, contact.verification.name,
                contact.inboundMailboxId, contact.inboundRead, contact.inboundAdmin,
                contact.outboundMailboxId, contact.outboundWrite, contact.fallbackKey,
                contact.fallbackSignature,
                PhotoPrep.isActive(store.privacyMode(contact.contactId), clock(), privacyPolicy),
                store.privacyMode(contact.contactId)?.periodId,
                contact.locked,
                // Without a Spirit store the contact is never protected.
                spiritStore?.let { OrderRules.protects(it.spiritMode(contact.contactId), clock(), privacyPolicy) } ?: false,
            )
        }
        val wipe = wipeAfterTenWrongPins()
        // The profile photo stored under "@me" is carried, or null when none is stored.
        val profilePhoto = store.profilePhoto("@me")?.let {
            BackupProfilePhoto(it.version, it.jpeg, it.fromAvatarStudio)
        }
        // The phone's gallery travels only when it has an account and a stored key.
        val backupGallery = gallery?.let { phoneGallery ->
            val gallerySettings = phoneGallery.settings
            val account = gallerySettings.setting("gallery_account") ?: return@let null
            val key = phoneGallery.storedKey() ?: return@let null
            // Only the first element of each own entry pair is kept.
            val mine = phoneGallery.ownEntries().map { it.first }
            // Only these settings keys are carried, and the mapNotNull below drops any that are
            // unset.
            val galleryKeys = listOf(
                "gallery_name", "gallery_name_visibility",
                "gallery_bio", "gallery_bio_visibility",
                "gallery_cover_visibility", "gallery_show_shop",
                "gallery_version", "gallery_published",
            )
            val settings = galleryKeys.mapNotNull { k ->
                gallerySettings.setting(k)?.let { k to it }
            }.toMap()
            // Each own entry is re-read as a JSON value so the bundle nests it rather than quoting it.
            val entries = mine.map { entry ->
                val text = PinLayer.encodeOwn(entry)
                // The parser must consume the whole text, trailing whitespace included, or fail.
                // For example, "[1] " stops at index 3, ws moves it to 4, and 4 equals the length,
                // so the entry is kept.
                val parser = Json.Parser(text, 0)
                val value = parser.value(0)
                parser.ws()
                if (parser.i != text.length) Json.Parser.fail()
                value
            }
            val bundle = AvatarClient.toJsonString(mapOf(
                "entries" to entries,
                "settings" to settings,
            ))
            // The last argument is 0 here and 1 for the avatar studio below, which share the
            // BackupGallery type.
            BackupGallery(key.account.exportForBackup(), account, bundle, 0)
        }
        // The base payload has an empty wallet and a null shop, market orders and avatar; it is
        // returned as it is when there are no extras.
        val payload = BackupPayload(
            identity.username, identity.discoverable, identity.introMailboxId, identity.introRead,
            identity.introAdmin, identity.ownFallbackKey, identity.ownFallbackSignature,
            accountExport, contacts, wipe, BackupWallet(emptyList(), emptyList()),
            null, null, profilePhoto, null, backupGallery,
        )
        val features = extras ?: return payload
        // Wallet data is carried only when a wallet URL is configured; otherwise an empty wallet
        // is carried.
        val backupWallet = if (features.config.walletUrl != null) {
            // Only operations still in flight are carried.
            val pending = setOf("awaiting_payment", "issuing", "submitting", "accepted", "sent", "refunding")
            // Every stored voucher is carried, whatever its state; only the operations are
            // filtered.
            val waiting = features.database.vouchers().map { v ->
                WalletBook.Held(v.token, v.keyId, v.cls, v.period, v.value, v.addedAt)
            }
            val ops = features.database.walletOps()
                .filter { it.state in pending }
                .map { o -> WalletBook.Op(o.id, o.kind, o.state, o.amount, o.secret, o.extra, o.createdAt, o.updatedAt) }
            BackupWallet(waiting, ops)
        } else BackupWallet(emptyList(), emptyList())
        // The shop key's native account is sealed under the shop key's own lock.
        val backupShop = features.market?.stored()?.let { shop ->
            val key = shop.key
            BackupShop(shop.id, sealedExport(key.lock) { (key.account as CryptoAccount).exportState(it) }, shop.handle)
        }
        val backupOrders = features.orders?.let { orders ->
            val records = orders.store.marketOrders()
            // An unreadable saved shop chat state is treated as absent.
            val robot = orders.settings.setting()
                ?.let { runCatching { AtomicFU.decode(it) }.getOrNull() as ShopChatState? }
            // With no order records and no readable chat state, no market order section is
            // written.
            if (records.isEmpty() && robot == null) null
            else {
                val backupRecords = records.map { o ->
                    val account = o.account?.let { stored ->
                        val stateKey = orders.stateKey()
                        val restored = try {
                            OrderAccount.restore(stored, stateKey)
                        } finally {
                            stateKey.fill(0)
                        }
                        restored.exportForBackup()
                    }
                    val session = o.session?.let { stored ->
                        val stateKey = orders.stateKey()
                        val restored = try {
                            OrderSession.restore(stored, stateKey)
                        } finally {
                            stateKey.fill(0)
                        }
                        // The restored session is sealed under a new random key, in the same
                        // layout as the account export.
                        sealedExport(restored.lock) { (restored.session as CryptoSession).exportState(it) }
                    }
                    BackupOrder(
                        o.id, o.role, o.shopId, o.listingId, o.title, o.price, o.alias, account, session,
                        o.inbox, o.peer, o.refund, o.lastTime, o.view, o.createdAt, o.expiresAt, o.dispute, o.review,
                    )
                }
                val robotAccount = robot?.let {
                    // The chat state account is restored with its own state key and wiped the same
                    // way as the per-order keys.
                    val stateKey = orders.stateKey()
                    val restored = try {
                        OrderAccount.restore(it.account, stateKey)
                    } finally {
                        stateKey.fill(0)
                    }
                    restored.exportForBackup()
                }
                // The chat state is encoded from the copy made with "-"; its account travels
                // separately as robotAccount.
                val robotState = robot?.copy("-")?.encode()
                BackupMarketOrders(backupRecords, robotAccount, robotState, 0)
            }
        }
        val backupAvatar = features.avatarStudio?.let { studio ->
            val db = studio.db
            // The avatar studio is carried only when both the account setting and a stored key
            // exist; a missing support code becomes an empty string.
            val state = db.setting("avatar_account")
            if (state == null) null else
                studio.storedKey()?.let { key ->
                    val account = key.account.exportForBackup()
                    val supportCode = db.setting("avatar_support_code") ?: ""
                    BackupGallery(account, supportCode, state, 1)
                }
        }
        // The base fields are copied over unchanged and the feature parts are put in their slots.
        return BackupPayload(
            payload.username, payload.discoverable, payload.introMailboxId, payload.introRead,
            payload.introAdmin, payload.ownFallbackKey, payload.ownFallbackSignature,
            payload.account, payload.contacts, payload.wipeAfterTenWrongPins,
            backupWallet, backupShop, backupOrders, payload.profilePhoto, backupAvatar, payload.gallery,
        )
    }

    // Pickles native state under a fresh 32-byte key and returns that key followed by the
    // ASCII pickle; the working copy of the key is wiped afterwards.
    private fun sealedExport(lock: Any, exportState: (ByteArray) -> String): ByteArray = synchronized(lock) {
        // Every call makes a new random key, so no two exports share a pickle key.
        val pickleKey = ByteArray(32)
        SecureRandom().nextBytes(pickleKey)
        try {
            val state = try {
                // The exporter gets a copy of the key, so the original array stays intact for the
                // prefix built below.
                exportState(pickleKey.copyOf(32))
            } catch (e: CryptoException) {
                // Each native exception maps one to one onto a CryptoFailure reason; the when has
                // no else branch, so it names every CryptoException subtype.
                throw CryptoFailure(
                    when (e) {
                        is CryptoException.InvalidInput -> CryptoFailure.Reason.InvalidInput
                        is CryptoException.MessageTooLarge -> CryptoFailure.Reason.MessageTooLarge
                        is CryptoException.BadSignature -> CryptoFailure.Reason.BadSignature
                        is CryptoException.IdentityMismatch -> CryptoFailure.Reason.IdentityMismatch
                        is CryptoException.SessionSetupFailed -> CryptoFailure.Reason.SessionSetupFailed
                        is CryptoException.EncryptionFailed -> CryptoFailure.Reason.EncryptionFailed
                        is CryptoException.DecryptionFailed -> CryptoFailure.Reason.DecryptionFailed
                        is CryptoException.EnvelopeMismatch -> CryptoFailure.Reason.EnvelopeMismatch
                        is CryptoException.StateUnreadable -> CryptoFailure.Reason.StateUnreadable
                    }
                )
            }
            // The layout is bytes 0 to 31 for the key, then the pickle, so a 100-character pickle
            // gives 132 bytes. The plus operator builds a new array, so the zeroing below leaves
            // the result intact.
            pickleKey + state.toByteArray(Charsets.US_ASCII)
        } finally {
            // The key is zeroed whether the export succeeds or throws.
            pickleKey.fill(0)
        }
    }

}
