/*
 * Messenger runs one account's periodic upkeep and sync over a secure store, an optional second
 * store and a transport. Its helpers share the store and report data changes through changed(),
 * which fires onChange and bumps changeSeq. A sync round runs in a fixed order: purge expired
 * data, advance privacy and spirit mode states, migrate, pull inboxes, process pending envelopes,
 * then flush, renew sessions and share data. Once closed is true, sync and key sharing return
 * without doing any work.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import android.content.Context
import app.relay.crypto.BackupCipher
import app.relay.crypto.CryptoFailure
import app.relay.crypto.EncryptedEnvelope
import app.relay.crypto.OrderAccount
import app.relay.crypto.OrderSession
import app.relay.crypto.PinLayer
import app.relay.crypto.PlainMessage
import app.relay.crypto.ReceivedEnvelope
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.CryptoSession
import app.relay.crypto.native_.Relay_cryptoKt
import app.relay.network.AttachmentClient
import app.relay.network.InboundMailbox
import app.relay.network.MailboxId
import app.relay.network.OutboundMailbox
import app.relay.network.ReadCapability
import app.relay.network.RelayException
import app.relay.storage.AccountRecord
import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import app.relay.storage.ContactIdentity
import app.relay.storage.ContactRequestRecord
import app.relay.storage.MessageDirection
import app.relay.storage.MessageKind
import app.relay.storage.MessageRecord
import app.relay.storage.OutboxEntry
import app.relay.storage.OutgoingState
import app.relay.storage.PinGuard
import app.relay.storage.PrivacyModeRecord
import app.relay.storage.PrivacyState
import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.ProtectedMediaState
import app.relay.storage.Receipt
import app.relay.storage.RequestDirection
import app.relay.storage.RequestState
import app.relay.storage.SecureDatabase
import app.relay.storage.SpiritModeRecord
import app.relay.storage.SpiritKeyring
import app.relay.storage.SpiritModeState
import app.relay.storage.StoredEnvelope
import app.relay.storage.VerificationState
import app.spirit.identity.AttachmentDescriptor
import app.spirit.identity.AttachmentKind
import app.spirit.identity.BackupClient
import app.spirit.identity.BackupContact
import app.spirit.identity.BackupGallery
import app.spirit.identity.BackupMarketOrders
import app.spirit.identity.BackupOrder
import app.spirit.identity.BackupPayload
import app.spirit.identity.BackupProfilePhoto
import app.spirit.identity.BackupShop
import app.spirit.identity.BackupWallet
import app.spirit.identity.Contact
import app.spirit.identity.ContactMessage
import app.spirit.identity.encode
import app.spirit.identity.ContactMessage.SpiritMode
import app.spirit.identity.ContactMessage.Text
import app.spirit.identity.ContactRejectedException
import app.spirit.identity.DirectoryEntry
import app.spirit.identity.GalleryShare
import app.spirit.identity.GalleryShop
import app.spirit.identity.IdentityClient
import app.spirit.identity.IdentityException
import app.spirit.identity.IdentityProtocolException
import app.spirit.identity.IntroMailbox
import app.spirit.identity.Json
import app.spirit.identity.ProtectedBreachReason
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.identity.ReceiptKind
import app.spirit.identity.ShopChatState
import app.spirit.identity.SpiritModeEvent
import app.spirit.identity.Usernames
import app.spirit.identity.VerificationDeferredException
import app.spirit.identity.WalletBook
import app.spirit.messenger.guardStoreClosed
import app.spirit.messenger.variant.FullFeatures
import com.google.android.gms.common.internal.zzv
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import app.relay.storage.open
import app.relay.storage.seal
import kotlin.text.Charsets
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import net.zetetic.database.sqlcipher.SQLiteDatabase
import okhttp3.Dispatcher
import okhttp3.Request

/**
 * Local identity and the conversation store.
 */
class Messenger(
    val store: SecureDatabase,
    val engine: VodozemacEncryptionEngine,
    val relay: OrderSession,
    val directory: IdentityClient,
    private val destroyLocalKeys: () -> Unit,
    val backups: BackupClient?,
    val deviceStateKey: () -> ByteArray,
    private val wipeAfterTenWrongPins: () -> Boolean,
    internal val inviteTicketSpki: ByteArray?,
    val attachmentService: AttachmentClient?,
    val attachmentDir: File,
    internal val chatLock: PinGuard?,
    internal val extras: FullFeatures?,
    val clock: () -> Long = { System.currentTimeMillis() },
    val spiritStore: SecureDatabase? = null,
    val spiritAccess: KeyringSpiritModeAccess? = null,
    val io: CoroutineDispatcher = Dispatchers.IO,
    val newId: () -> String = { UUID.randomUUID().toString() },
    private val photoSanitizer: (ByteArray) -> ByteArray? = { it },
    val legacyProtectedViewer: Boolean = true,
) : ProtectedV2Source, ProtectedSource {

    // ---- part 1 ----
/**
 * When spiritStore is null, spirit mode upkeep is skipped and session renewal returns early.
 */
    /**
     * Returns the record as PhotoPrep.effective computes it for the time given; sync saves the
     * result only when its state differs.
     */
    private fun effectivePrivacyMode(record: PrivacyModeRecord, now: Long): PrivacyModeRecord =
        PhotoPrep.effective(record, now, privacyPolicy)
    var notificationsEnabled = true
    // Bumped on every data change.
    var changeSeq = 0; private set
    var onChange: (() -> Unit)? = null
    var announcementSeenAt: Long = 0
    var newVersion: String? = null
    // Floor for local-catch-up sync; 0 means not determined.
    var partialSyncMinBuild: Int = 0
    // Separate scope for fire-and-forget physical removal.
    private val wipeScope = CoroutineScope(SupervisorJob())
    // Scope for sharing a change with the contacts as soon as it happens.
    private val shareScope = CoroutineScope(SupervisorJob())

    /**
     * Sends the contacts what a sync round would share (keys, profile photo, capabilities, gallery)
     * now, in the background, and brings the backup up to date as the round's end does.
     */
    fun shareSoon() {
        if (!closed) shareScope.launch { runCatching { work { shareFallbackKeys(); shareProfilePhoto(); shareCapabilities(); shareGallery(); syncBackup(clock()) } } }
    }

    // One sync round: local upkeep, then pulling, processing and sharing.
    suspend fun sync(pullFrom: (String) -> Boolean) {
        if (closed) return
        // A single timestamp is used for the whole round, so every expiry and age check compares
        // against the same instant.
        val now = clock()
        if (store.purgeExpired(now) > 0) changed()
        // Apply privacy mode transitions and drop history requests older than a day.
        val privacyModes = store.db.rawQuery("SELECT * FROM privacy_mode", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(SecureDatabase.privacyFrom(cursor)) }
        }
        for (record in privacyModes) {
            // A record with no state change keeps its old updatedAt; a changed one is stamped with
            // now.
            var updated = effectivePrivacyMode(record, now)
                .takeIf { it.state != record.state }
                ?.copy(updatedAt = now) ?: record
            // 86,400,000 ms is 24 hours. For a request made at 1,000 and checked at 86,401,000,
            // the difference is exactly 86,400,000, so the request is cleared. A null requestedAt
            // counts as 0 and is cleared on the first round.
            if (updated.historyRequestId != null && now - (updated.historyRequestedAt ?: 0L) >= 86_400_000L) {
                updated = updated.copy(
                    historyRequestId = null, historyRequestedAt = null, historyBefore = null, updatedAt = now,
                )
            }
            if (updated.theirHistoryRequestId != null && now - (updated.theirHistoryRequestedAt ?: 0L) >= 86_400_000L) {
                updated = updated.copy(
                    theirHistoryRequestId = null, theirHistoryRequestedAt = null, theirHistoryBefore = null,
                    updatedAt = now,
                )
            }
            // Data class equality means the save and the lockStale call happen only when a state
            // moved or a request was cleared.
            if (updated != record) {
                store.savePrivacyMode(updated)
                lockStale(record.contactId, updated)
            }
        }
        // Spirit modes get only the state transition; they have no history request expiry.
        if (spiritStore != null) {
            for (record in spiritStore.spiritModes()) {
                OrderRules.effective(record, now, privacyPolicy)
                    .takeIf { it.state != record.state }
                    ?.copy(updatedAt = now)
                    ?.let { spiritStore.saveSpiritMode(it) }
            }
        }
        if (runVaultMigration() > 0) changed()
        // Without an account the round ends here, so lastSyncAt is not updated and no final change
        // is reported.
        val account = store.account() ?: return
        if (pullFrom("intro")) pull("intro", introInbox(account), now)
        for (identity in store.contacts()) {
            if (pullFrom(identity.contactId)) pull(identity.contactId, inbound(identity), now)
        }
        for (envelope in store.pendingEnvelopes()) process(envelope, now)
        sendDeliveredReceipts()
        // Deferred requests are retried at most once per minute. With a last retry at 100,000 and
        // now at 150,000, the gap of 50,000 is skipped.
        if (now - lastDeferredRetry > 60_000L) {
            lastDeferredRetry = now
            for (request in store.requests().filter { it.state == RequestState.DEFERRED }) retryDeferred(request)
        }
        flushOutbox(now)
        renewMissingSessions(now)
        shareFallbackKeys()
        shareProfilePhoto()
        shareCapabilities()
        shareGallery()
        // The market's order and enquiry chats are pulled with the messenger's own mailboxes.
        extras?.orders?.syncOrders()
        syncBackup(now)
        lastSyncAt = now
        flushDiagnostics()
        changed()
    }



    // ---- part 2 ----
/*
 * Holds the messenger's collaborators and per-instance state, and its companion has pure helpers:
 * they map message kinds to attachment types, build mailbox handles from stored identities, turn
 * network exceptions into user-facing text, and open PIN-sealed messages and attachments. The
 * private unsealed method joins the two halves. It picks the chat-PIN path or the spirit path from
 * the seal's prefix, holds the PIN key for a single open, and turns a still-sealed result into a
 * UserFacingException. The open helpers report a failed decryption by returning the record with
 * sealed still set, not by throwing.
 */
    // A kotlinx Mutex is not reentrant, so a coroutine that already holds it and locks it again
    // suspends forever.
    private val lock = Mutex()

    /** Contact id of the call in progress, if any. */
    @Volatile
    internal var callContact: String? = null

    @Volatile
    internal var callEvents: ((String, ContactMessage.Call, Long) -> Unit)? = null


    // Volatile so that a write on one thread is seen by readers on other threads without taking
    // the lock.
    @Volatile
    var closed = false

    @Volatile
    var gallery: PhoneGallery? = null

    /** Delivery counter → count. */
    private val diagDelta = HashMap<DeliveryCounter, Long>()

    /** Most recent failure code and when it was recorded. */
    private var diagErrorCode: String? = null
    private var diagErrorAt = 0L

    var failedDeleteAttempts = 0
    private var lastSyncAt = 0L

    private var lastBackupAttempt = 0L
    private var lastBackupDeleteAttempt = 0L

    private val pendingLookups = java.util.concurrent.ConcurrentHashMap<String, String?>()



    private val random = SecureRandom()
    private var lastDeferredRetry = 0L

    internal val privacyPolicy: PhotoPrep = PhotoPrep

    private val photoAcceptedAt = java.util.HashMap<String, Long>()


    // Adds by to the counter's running total, starting from 0 when the counter is absent. For
    // example, two calls with the default by leave 2. It reads and then writes a plain HashMap, so
    // callers must not run it concurrently.
    private fun diagCount(counter: DeliveryCounter, by: Long = 1L) {
        diagDelta[counter] = (diagDelta[counter] ?: 0L) + by
    }

    /**
     * Returns [record] with its seal opened, or throws a [UserFacingException] saying why it can't be.
     */
    private suspend fun unsealed(contactId: String, record: AttachmentRecord): AttachmentRecord {
        // A record with no seal is returned at once, without looking up the contact or reading a
        // key.
        if (record.sealed == null) return record
        // The contact identity is needed to build the AAD for the PIN open, so a deleted contact
        // makes the attachment unreachable.
        val identity = work { store.contact(contactId) }
            ?: throw UserFacingException("This attachment is no longer available.", null)
        val sealed = record.sealed
        // Records sealed with the "sm1:" prefix belong to spirit mode; the rest are sealed under the chat PIN.
        if (sealed == null || !sealed.startsWith("sm1:")) {
            // The user sees the PIN prompt both when there is no chat lock and when it yields no
            // key.
            val key = chatLock?.secretKey()
                ?: throw UserFacingException("Enter your chat PIN to open this.", null)
            // The finally block zeroes the key whether the open succeeds or throws, so the secret
            // does not outlive this call.
            val opened = try {
                openAttachmentRecord(identity, record, key)
            } finally {
                key.fill(0)
            }
            // openAttachmentRecord signals failure only by returning the record still sealed, so
            // that is the test here.
            if (opened.sealed == null) return opened
            throw UserFacingException("This attachment can't be opened.", null)
        }
        // Records with the "sm1:" prefix go to the spirit opener, and a result that is still
        // sealed means the user must verify first.
        val opened = work { spiritOpenAttachment(identity, record) }
        if (opened.sealed == null) return opened
        throw UserFacingException("Verify to continue.", null)
    }


    // ---- part 3 ----
/*
 * Applies a contact's privacy and spirit orders to the stores, adds each order's chat note and
 * sends its control messages. When a mode turns on or off, it marks an existing backup as out of
 * date. Both apply methods read the old record before saving the new one, compare whether the mode
 * is active before and after, and end with changed(). The companion turns a stored message row,
 * with its attachment, reply source and protected-media record, into a ChatMessage for display.
 */
/**
 * store is always used; spiritStore is optional, and when it is null applySpirit returns at once
 * and allChatsOn is false.
 */


    /** All chats are shown only with a spirit store and the `spirit_all_chats` setting on. */
    fun allChatsOn(): Boolean =
        spiritStore != null && store.setting("spirit_all_chats") == "1"

    /**
     * Applies a privacy order of [c]: stores it, adds its note to the chat
     * and sends the order's control messages.
     */
    suspend fun applyPrivacy(
        c: ContactIdentity,
        order: OrderPlan<PrivacyModeRecord, ContactMessage>,
        now: Long,
    ) {
        // The old record must be read before savePrivacyMode overwrites it, or wasOn would always
        // match willBeOn.
        val current = store.privacyMode(c.contactId)
        val wasOn = PhotoPrep.isActive(current, now, privacyPolicy)
        val willBeOn = PhotoPrep.isActive(order.orders, now, privacyPolicy)
        // Leaving privacy mode revokes every grant of the contact.
        val stored = if (wasOn && !willBeOn) {
            // Grants are deleted only when the mode goes from on to off; on to on or off to on
            // keeps them.
            store.db.delete("privacy_grant", "contact_id = ?", arrayOf(c.contactId))
            order.orders
        } else order.orders
        store.savePrivacyMode(stored)
        // lockStale gets the record as saved, so after turning off it sees the cleared grant
        // fields.
        lockStale(c.contactId, stored)
        // The backup is marked only when the mode's active state flips; saving a changed record
        // that stays on leaves it alone.
        if (wasOn != willBeOn) backupOutOfDate()
        // Every "{name}" in the note is replaced with the contact's username.
        order.shopChat?.let { store.insertNote(note(now, c.contactId, it.replace("{name}", c.username))) }
        // A failed control message doesn't stop the others.
        order.shopChatAccount.forEach { rule ->
            try { sendControl(c, rule) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
        changed()
    }

    /** Applies a spirit order of [c]; without a spirit store nothing happens. */
    suspend fun applySpirit(
        c: ContactIdentity,
        order: OrderPlan<SpiritModeRecord, SpiritMode>,
        now: Long,
    ) {
        // The local non-null copy shadows the property for the rest of the method.
        val spiritStore = spiritStore ?: return
        // As in applyPrivacy, the old mode is read before saveSpiritMode replaces it; here grants
        // are not touched.
        val wasOn = OrderRules.protects(spiritStore.spiritMode(c.contactId), now, privacyPolicy)
        spiritStore.saveSpiritMode(order.orders)
        val willBeOn = OrderRules.protects(order.orders, now, privacyPolicy)
        if (wasOn != willBeOn) backupOutOfDate()
        order.shopChat?.let { store.insertNote(note(now, c.contactId, it.replace("{name}", c.username))) }
        order.shopChatAccount.forEach { rule ->
            try { sendControl(c, rule) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
        changed()
    }

    /** Schedules the first backup check, stored as `stage:next`. */
    fun backupCheckStarted() {
        val now = clock()
        // One day is 86400000 ms, so with intervalsDays[0] = 7 and now = 1000 the next check is
        // due at 604801000.
        val state = `BackupCheckSchedule$State`(0, OrderRules.intervalsDays[0] * 86400000L + now)
        // With those numbers the stored value is "0:604801000".
        store.saveSetting("backup_check", "${state.stage}:${state.next}")
    }

    /** Marks an existing backup as out of date. */
    fun backupOutOfDate() {
        // Without backup keys there is no backup to mark, so nothing changes.
        if (store.backupKeys() != null) store.setBackupDirty(true)
    }


    // ---- part 4 ----
/*
 * Builds a backup payload from the messenger's secure store, the native crypto account and
 * optional feature modules, sealing each piece of native crypto state under its own fresh random
 * key. backupPayload first builds a base payload from the identity, the contacts, the profile
 * photo and the phone gallery. Without a full feature set it returns that base as it is; otherwise
 * it rebuilds the base with wallet, shop, market order and avatar studio parts. Stored order
 * accounts and sessions are restored with a state key that is zeroed right after each restore.
 * sealedExport runs every native export while holding the lock it is given.
 */
/**
 * The clock supplies the current time for the privacy and protection checks on each contact, and
 * wipeAfterTenWrongPins is read once for each backup.
 */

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
                Json.parse(text)
            }
            val bundle = Json.stringify(mapOf(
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


    // ---- part 5 ----
/*
 * Turns rows in a SecureDatabase into chat messages and guards access to attachments and backup
 * keys. chatMessages opens each stored message with the caller's key. It then reopens bodies
 * prefixed "sm1:" with a per-contact secret from spiritSecrets, joins attachments, protected media
 * and reply targets by id, and passes each row to toChat. Calling changed bumps version, so
 * collectors of that flow see each change. Key arrays from chatLock and deviceStateKey are zeroed
 * after every use.
 */
/**
 * The encrypted message store, in memory.
 */

    suspend fun backupStatus(): BackupStatus = work {
        when {
            backups == null -> BackupStatus.Unavailable
            store.backupKeys() == null -> BackupStatus.Off
            store.backupDirty() -> BackupStatus.Pending
            else -> BackupStatus.UpToDate
        }
    }

    /** Where an attachment's encrypted blob lives on disk. */
    fun blobFile(record: AttachmentRecord): File {
        // Throws IllegalStateException when no directory was given; the blob's file name is the
        // record's attachmentId.
        val dir = checkNotNull(attachmentDir) { "no attachment directory" }
        return File(dir, record.attachmentId)
    }

    internal fun changed() {
        // Each call raises the value by one, for example from 3 to 4, and StateFlow emits the new
        // value to collectors.
        version.value += 1
        runCatching { onChange?.invoke() }; changeSeq++
    }

    /** Decrypt the sealed attachment state only after the chat PIN gate has opened. */
    fun chatLockOpened(contactId: String, record: AttachmentRecord): AttachmentRecord {
        // Records that are already open pass through unchanged; an unknown contact or a missing
        // lock or key also returns the record still sealed.
        if (record.sealed == null) return record
        val contact = store.contact(contactId) ?: return record
        val key = chatLock?.secretKey() ?: return record
        return try {
            openAttachmentRecord(contact, record, key)
        } finally {
            // Runs in finally, so the PIN-derived key is wiped even if opening throws.
            key.fill(0)
        }
    }

    @Throws(IOException::class)
    fun chatMessages(
        contact: ContactIdentity,
        keyBytes: ByteArray?,
        now: Long,
        spiritMode: PrivacyModeStatus,
    ): List<ChatMessage> {
        val contactId = contact.contactId
        val rows = store.messages(contactId).map { stored ->
            val opened = openMessage(contact, stored, keyBytes)
            val sealed = opened.sealed
            // "sm1:" bodies are sealed again with the contact's spirit-mode secret.
            if (sealed == null || !sealed.startsWith("sm1:")) return@map opened
            val access = spiritAccess ?: return@map opened
            val body = spiritSecrets[contactId] ?: return@map opened
            try {
                // Any failure here, such as bad Base64 or a failed keyring open, is caught below
                // and the row keeps its sealed body.
                val payload = Base64.getDecoder().decode(sealed.removePrefix("sm1:"))
                val aad = spiritAad(contact, opened)
                val plain = open(
                    body,
                    "spirit-mode-v1",
                    aad,
                    payload,
                )
                opened.copy(text = String(plain))
            } catch (e: Exception) {
                opened
            }
        }
        // Lets a row's replyTo find the replied-to row; rows without a wireId are left out, and on
        // duplicate wireIds the last row wins.
        val wires = rows.filter { it.wireId != null }.associateBy { it.wireId }
        // The "1 = 1" filter loads every attachment, then the list is narrowed to this contact in
        // memory; only the last attachment per messageId is kept.
        val media = store.attachmentWhere("1 = 1", emptyArray())
            .filter { it.contactId == contactId }
            .map {
                spiritOpenAttachment(
                    contact,
                    openAttachmentRecord(contact, it, keyBytes),
                )
            }
            .associateBy { it.messageId }
        // use closes the cursor even if reading a row throws.
        val protectedCards = store.db.rawQuery(
            "SELECT * FROM protected_media WHERE contact_id = ?",
            arrayOf(contactId),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(SecureDatabase.protectedFrom(cursor))
            }
        }.associateBy { it.messageId }
        val rules = receiptSettingsNow()
        val periods = livePeriods(now, contactId)
        val normal = rows.map { row ->
            toChat(
                row,
                media[row.messageId],
                row.replyTo?.let { wires[it] },
                rules,
                periods,
                protectedCards[row.messageId],
                now,
            )
        }
        val grants = spiritMode.grants
        // Outside spirit mode, unread flags are left as computed.
        if (!spiritMode.active) return normal
        // In spirit mode, unread messages that may not be reopened are shown as read.
        return normal.map { row ->
            if (row.unread && !OrderRules.reopenable(row, normal, grants)) {
                row.copy(unread = false)
            } else {
                row
            }
        }
    }

    suspend fun checkVideoSendable(id: String) {
        // The gate is checked before attachment support, so its failure takes precedence.
        SendGate.check()
        if (attachmentService != null && attachmentDir != null) {
            work { requireVideoSupport(id) }
            return
        }
        // error throws IllegalStateException when either the attachment service or the directory
        // is missing.
        error("Attachments aren't available in this build.")
    }

    /** Restores the backup cipher with the device state key, wiping the key afterwards. */
    fun cipherFrom(wrapped: String): BackupCipher {
        // A fresh key is fetched on each call and zeroed in finally, even if restoring fails.
        val key = deviceStateKey()
        return try {
            BackupCipher.restoreWrapped(wrapped, key)
        } finally {
            key.fill(0)
        }
    }

    /** Declines every pending request, one contact at a time. */
    suspend fun declineAll() {
        val pending: List<String> = work { store.requests().filter { it.direction == RequestDirection.INCOMING }.map { it.requestId } }
        for (id in pending) {
            // Each decline is a separate work call, so if one fails, requests declined before it
            // stay declined.
            work { dismissRequest(id) }
        }
    }

    // ---- part 6 ----
/*
 * Opens encrypted message attachments and removes their stored copies. decryptAttachment looks up
 * the record, unseals it, downloads and reloads it when pending, checks its state, and then
 * decrypts the bytes on the io dispatcher. Every failure becomes a UserFacingException carrying a
 * fixed message. The delete helpers drop the relay blob, the uploaded copy or the local file.
 */

    suspend fun decryptAttachment(contactId: String, messageId: String): AttachmentContent {
        // A missing record fails at once, before any unsealing or network call.
        val found =
            work { store.attachment(messageId)?.takeIf { it.contactId == contactId } }
                ?: throw UserFacingException("This attachment is no longer available.", null)
        var record = unsealed(contactId, found)
        // A pending attachment is fetched first, then reloaded from the store.
        if (record.state == AttachmentState.PENDING) {
            try {
                download(record)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw UserFacingException(networkMessage(e), null)
            }
            // The store is read again because the download changes the stored record, and the old
            // copy would still say PENDING.
            val refreshed =
                work { store.attachment(messageId) }
                    ?: throw UserFacingException("This attachment is no longer available.", null)
            record = unsealed(contactId, refreshed)
        }
        val state = record.state
        if (state == AttachmentState.FAILED) {
            throw UserFacingException("This attachment is no longer available.", null)
        }
        // UPLOADING counts as openable alongside READY. Any other state apart from FAILED,
        // including PENDING after a reload, reports not ready.
        if (state != AttachmentState.READY && state != AttachmentState.UPLOADING) {
            throw UserFacingException("This attachment isn't ready yet.", null)
        }
        val key = Base64.getDecoder().decode(record.key)
        try {
            val data =
                withContext(io) {
                    readDecryptedBlob(record, key)
                }
            return AttachmentContent(record.mime, data, record.name)
        } catch (e: CryptoFailure) {
            throw UserFacingException(
                "This attachment failed its security check and can't be opened.",
                e,
            )
        } catch (e: IOException) {
            throw UserFacingException("This attachment is no longer available.", e)
        } finally {
            // The key is wiped whether decryption succeeded or not.
            key.fill(0)
        }
    }

    /** Asks the attachment service to drop the blob of [record]; any failure is ignored. */
    internal suspend fun deleteDownloadedCopy(record: AttachmentRecord) {
        val service = attachmentService
        // An empty blob id means there is nothing on the relay to delete, so no call is made.
        if (service != null && record.blob.length > 0) {
            runCatching { withContext(io) { deleteDownloadedBlob(service, record) } }
        }
    }

    /**
     * Deletes the given message for both sides: its uploaded attachment, the message here (a
     * tombstone) and, through a DeleteBoth naming its wire id, the contact's copy.
     */
    suspend fun deleteForBoth(conversationId: String, messageId: String) {
        val record = work { store.attachment(messageId)?.takeIf { it.contactId == conversationId } }
        deleteUpload(record)
        work {
            val wireId = store.messages(conversationId).firstOrNull { it.messageId == messageId }?.wireId ?: return@work
            store.tombstone(conversationId, wireId, null)?.let { deleteLocalBlob(it) }
            store.contact(conversationId)?.let { sendControl(it, ContactMessage.DeleteBoth(newId(), wireId)) }
            changed()
        }
    }

    internal fun deleteLocalBlob(record: AttachmentRecord) {
        // With no attachment directory configured, nothing is deleted. The Boolean result of
        // File.delete is ignored, so a missing file is not an error.
        if (attachmentDir != null) {
            blobFile(record).delete()
        }
    }


    // ---- part 7 ----
/*
 * Ties local storage, the encryption engine, the relay and identity clients together for one
 * account. Text is encoded as UTF-8, encrypted on the contact's existing session, and wiped
 * afterwards. Backup cleanup reads newline-separated records from a setting and never deletes the
 * copy whose locator matches the current backup keys; only records whose delete failed are written
 * back. Attachment downloads go through a ".part" file, and the service is told only after the
 * local store and chat refresh both succeed. Diagnostic fields build up in memory and are written
 * to one setting by flushDiagnostics, which then clears them.
 */

    suspend fun deletePendingBackups() {
        // Each pending entry is an old backup record; deleting its copy needs only
        // that record's locator and write secret.
        val backups = backups ?: return
        val pending = pendingBackupDeletes()
        if (pending.isEmpty()) return

        // Null when no backup keys are stored or they cannot be read; then only unreadable pending
        // records are dropped below.
        val retained = store.backupKeys()?.let { created ->
            runCatching { cipherFrom(created).use { it.key.locator() } }.getOrNull()
        }
        val safe = pending.mapNotNull { document ->
            // Records that cannot be read, or that point at the current backup,
            // are dropped so cleanup never deletes the current copy.
            val locator = runCatching {
                cipherFrom(document).use { it.key.locator() }
            }.getOrNull()
            if (locator == null || locator == retained) return@mapNotNull null
            document
        }
        // The setting is rewritten early only if something was dropped, so a run that fails later
        // has no bad records left. For example, three pending records with one unreadable leave
        // two stored. An empty list is saved as null.
        if (safe.size != pending.size) {
            store.saveSetting(
                "backup_pending_deletes",
                safe.ifEmpty { null }?.joinToString("\n"),
            )
        }
        if (safe.isEmpty()) return
        lastBackupDeleteAttempt = clock().toLong()

        // filterNot keeps the records whose lambda returned false, so remaining holds exactly the
        // failed deletes.
        val remaining = safe.filterNot { document ->
            try {
                // The old key is rebuilt from its stored record and the cipher is
                // closed on every path.
                cipherFrom(document).use { old ->
                    backups.delete(old.key.locator(), old.key.writeSecret())
                }
                true
            } catch (exc: CancellationException) {
                // Cancellation is rethrown rather than treated as a failed delete.
                throw exc
            } catch (exc: Exception) {
                false
            }
        }
        // Only the records whose delete failed stay pending.
        store.saveSetting(
            "backup_pending_deletes",
            remaining.ifEmpty { null }?.joinToString("\n"),
        )
    }

    suspend fun deleteUpload(record: AttachmentRecord?) {
        val uploadToken = record?.uploadToken
        val service = attachmentService
        // Returns without doing anything if there is no service, no record or no upload token.
        if (service == null || record == null || uploadToken == null) return
        // Failures are ignored so that removing the upload never makes the local
        // action fail.
        if (record.blob.length > 0) {
            runCatching {
                withContext(io) {
                    service.delete(record.blob, uploadToken)
                }
            }
        }
    }

    /**
     * Example: an exception whose class has no simple name, or whose name fails
     * DeliveryDiagnostics.CODE, is recorded as "Error". A CryptoFailure uses its reason name
     * instead.
     */
    fun diagFail(c: DeliveryCounter, e: Exception, at: Long) {
        diagCount(c)
        // Codes only — never log or persist key material, plaintext, or peer ids.
        diagErrorCode =
            ((e as? CryptoFailure)?.reason?.name ?: e::class.simpleName ?: "Error")
                .takeIf { DeliveryDiagnostics.CODE.matches(it) } ?: "Error"
        diagErrorAt = at
    }

    // Downloads into a ".part" file, records the result, and removes the blob from
    // the service once the attachment has been stored.
    suspend fun download(record: AttachmentRecord) {
        val service = attachmentService ?: return
        val partial = File(attachmentDir, "${record.attachmentId}.part")
        val failed = withContext(io) { DownloadStateContinuation(this@Messenger, service, record, partial)() }
        val stored = work { DownloadStored(this@Messenger, record, failed, partial)() }
        // When storing fails, the partial file is removed so no ".part" file is left behind.
        if (!stored) partial.delete()
        val refresh = work { store.attachment(record.messageId)?.state == AttachmentState.READY }
        // The service is contacted only when the attachment was stored and the chats were
        // refreshed.
        if (!stored || !refresh) return
        // Failures here are ignored; the attachment itself is already stored.
        runCatching { withContext(io) { deleteDownloadedBlob(service, record) } }
    }

    // Encrypts the UTF-8 bytes of a raw payload for the contact's existing session
    // and wipes the plaintext copy afterwards.
    internal suspend fun encryptPayload(
        identity: ContactIdentity,
        plaintext: String,
    ): EncryptedEnvelope {
        val message = PlainMessage(plaintext.toByteArray(Charsets.UTF_8))
        return try {
            engine.encrypt(engine.existingSession(identity.contactId), message)
        } finally {
            message.wipe()
        }
    }

    suspend fun encryptText(
        identity: ContactIdentity,
        text: String,
    ): EncryptedEnvelope {
        // Unlike encryptPayload, the text is first wrapped as a Text message and encoded, and the
        // encoded string is what gets encrypted.
        val plaintext = Text(text, null, null, null, null, false).encode()
        val message = PlainMessage(plaintext.toByteArray(Charsets.UTF_8))
        return try {
            engine.encrypt(engine.existingSession(identity.contactId), message)
        } finally {
            // The plaintext copy is wiped even when encryption fails.
            message.wipe()
        }
    }

    /**
     * Built from the local username plus the shared engine, relay, directory and id generator.
     */
    fun exchange(): Request = Request(
        me().username,
        engine,
        relay,
        directory,
        newId,
    )

    /**
     * Takes the contact's current session together with its inbound and outbound values when
     * called.
     */
    fun exchangeContact(identity: ContactIdentity): Contact = Contact(
        identity.contactId,
        identity.username,
        identity.identityEd25519,
        identity.identityCurve25519,
        engine.existingSession(identity.contactId),
        inbound(identity),
        outbound(identity),
    )

    // Folds the per-session deltas into the persisted counters and rewrites the
    // single diagnostic setting.
    fun flushDiagnostics() {
        // Nothing new to record, so the stored setting stays untouched.
        if (diagDelta.isEmpty() && diagErrorCode == null && lastSyncAt == 0L) return
        val existing = OrderRules.decode(store.setting("delivery_diag"))
        val counts = existing.first
        // The error code already stored is kept unless a newer failure replaces it below.
        var recovered = existing.second
        for ((counter, n) in diagDelta) {
            // Example: stored 4 and delta 3 give 7.
            counts[counter.name] = (counts[counter.name] ?: 0L) + n
        }
        if (lastSyncAt > 0L) counts["lastSyncAt"] = lastSyncAt
        if (diagErrorCode != null) {
            counts["lastErrorAt"] = diagErrorAt
            recovered = diagErrorCode
        }
        // Keys are sorted and written as key=value joined by ";", with lastErrorCode always last,
        // for example "a=7;lastSyncAt=100;lastErrorCode=Timeout".
        val line = (
            counts.entries.sortedBy { it.key }.map { "${it.key}=${it.value}" } +
                listOfNotNull(recovered?.let { "lastErrorCode=$it" })
            ).joinToString(";")
        store.saveSetting("delivery_diag", line)
        // Clearing after the save means a second flush does not count the same increments twice.
        diagDelta.clear()
        diagErrorCode = null
    }


    // ---- part 8 ----
/*
 * Resends outbox entries the relay has not accepted yet and drains queued attachment removals.
 * flushOutbox reads outbox rows from SecureDatabase and reuses an envelope from inFlight when one
 * is held. Otherwise it encrypts again, from the stored payload or the message text, rewrites the
 * row in one transaction, caches the envelope in inFlight and submits it. flushUploadDeletes
 * empties pendingUploadDeletes on the IO dispatcher, and protectedChanges exposes the version
 * flow.
 */

    /**
     * Envelopes keyed by envelope id, so a later flush can resubmit the same ciphertext instead of
     * encrypting again.
     */
    internal val inFlight = ConcurrentHashMap<String, EncryptedEnvelope>()

    /**
     * Queued upload removals as (blob id, delete token) pairs, held in memory
     * only.
     */
    private val pendingUploadDeletes = ConcurrentLinkedQueue<Pair<String, String>>()

    /**
     * Resubmits every outbox entry the relay has not accepted yet. Entries
     * whose envelope is no longer held in memory are encrypted again, and the
     * new ciphertext is stored before it is submitted.
     */
    @Throws(IOException::class)
    suspend fun flushOutbox(now: Long) {
        val pending = store.outbox()
        for (entry in pending) {
            if (entry.state == OutgoingState.ACCEPTED_BY_RELAY) continue
            val contactId = entry.contactId
            val payload = entry.payload
            // A payload that fails to decode passes null to isQuiet rather than aborting the
            // flush; rows without a payload are never quiet.
            val quiet =
                payload != null &&
                    QuietMessages.isQuiet(runCatching { ContactMessage.decode(payload) }.getOrNull())
            val retained = inFlight[entry.envelopeId]
            if (retained != null) {
                submit(contactId, retained, quiet)
                continue
            }
            // Rows whose contact is gone are skipped and stay in the outbox unchanged.
            val contact = store.contact(contactId) ?: continue
            val envelope =
                try {
                    if (payload == null) {
                        val message =
                            store.messages(contactId).firstOrNull { it.messageId == entry.messageId }
                                ?: continue
                        val text = message.text ?: continue
                        encryptText(contact, text)
                    } else {
                        encryptPayload(contact, payload)
                    }
                } catch (e: Exception) {
                    // An encryption failure skips only this entry; its old row remains, so the
                    // next flush tries again.
                    continue
                }
            val db = store.db
            // Deleting the old row and inserting the new one in one transaction means a failure
            // leaves the previous row in place rather than losing the entry. The new row is keyed
            // by the new envelope id.
            db.beginTransaction()
            try {
                db.delete("outbox", "envelope_id = ?", arrayOf(entry.envelopeId))
                db.insertOrThrow(
                    "outbox",
                    null,
                    ContentValues().apply {
                        put("envelope_id", envelope.id)
                        put("message_id", entry.messageId)
                        put("contact_id", contactId)
                        put("body", envelope.body)
                        put("state", "ENCRYPTED")
                        put("created_at", now)
                        put("payload", payload)
                    },
                )
                db.update("message", ContentValues().apply { put("state", "ENCRYPTED") }, "id = ?", arrayOf(entry.messageId))
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The envelope is cached only after the commit, so inFlight never holds an envelope
            // without a stored row.
            inFlight[envelope.id] = envelope
            submit(contactId, envelope, quiet)
        }
    }

    /**
     * Drains queued upload removals against the attachment client, one
     * request per entry. A failed request drops its entry. Without a client
     * the queue is cleared.
     */
    suspend fun flushUploadDeletes() {
        val service = attachmentService
        if (service == null) {
            pendingUploadDeletes.clear()
            return
        }
        while (true) {
            // poll returns null once the queue is empty, which ends the loop. Entries queued
            // during the drain are also taken.
            val (blobId, token) = pendingUploadDeletes.poll() ?: return
            // A failed request is caught here, so that entry is dropped and the loop goes on to
            // the next.
            runCatching {
                withContext(io) {
                    service.delete(blobId, token)
                }
            }
        }
    }

    override val protectedChanges: Flow<Long>
        get() = version

    // ---- part 9 ----
/*
 * Turns each decrypted envelope from a contact into local state: a MessageRecord to save for text,
 * attachments and protected media, or direct writes to the secure store for control messages such
 * as receipts, deletes, capability updates, privacy-mode negotiation, profile photos and gallery
 * events. handleContactMessage decrypts first, then dispatches on the ContactMessage subtype.
 * Pending downloads and protected-media bookkeeping go back to the caller through the two
 * callbacks instead of being written here. Several branches call changed() or backupOutOfDate()
 * after writing so that dependent state is refreshed. The profile-photo rate limit and the queue
 * of remote blob deletions live only in memory, in fields of this class.
 */
/** Saves Messages and their relay state. */
    val version = MutableStateFlow(0L)





    /** Applies a received contact message. Returns the Message to save, if
     * any; pending media is handed to [onAttachmentPending]. */
    @Throws(CryptoFailure::class, ContactRejectedException::class, IOException::class)
    suspend fun handleContactMessage(
        identity: ContactIdentity,
        received: ReceivedEnvelope,
        now: Long,
        onProtectedSpiritMedia: (ProtectedMediaRecord) -> Unit,
        onAttachmentPending: (AttachmentRecord) -> Unit,
    ): MessageRecord? {
        // Decryption runs before the block check, so a blocked contact's envelope still goes
        // through exchange().receive and its failures still propagate as the declared exceptions.
        val contact = exchangeContact(identity)
        val message = exchange().receive(contact, received)
        // A blocked contact gets no record and no side effects from any branch, including control
        // messages.
        if (identity.blocked) return null
        return when (message) {
            is ContactMessage.Text -> {
                // The window decides visibility: when window.zzc is set the text is stored as an
                // empty string, but the row is still saved so sequence and wire id stay in the
                // history, and window.zza becomes visibleAfter.
                val window = incomingPeriod(now, identity.contactId, message.period, message.aware)
                MessageRecord(
                    messageId = received.native_.id(), contactId = identity.contactId,
                    direction = MessageDirection.INCOMING,
                    text = if (window.zzc) "" else message.text, state = "DECRYPTED",
                    at = now, wireId = message.id, replyTo = message.replyTo,
                    seq = message.seq,
                    periodId = window.zza,
                )
            }
            is ContactMessage.Call -> {
                // Calls produce no stored Message here; the event goes only to the sink, and is
                // dropped when no sink is set.
                callEvents?.invoke(identity.contactId, message, now)
                null
            }
            is ContactMessage.Attachment -> {
                val descriptor = message.attachment
                // The when is exhaustive over AttachmentKind, so a new kind fails to compile until
                // it is mapped to a MessageKind.
                val kind = when (descriptor.kind) {
                    AttachmentKind.Photo -> MessageKind.PHOTO
                    AttachmentKind.Voice -> MessageKind.VOICE
                    AttachmentKind.File -> MessageKind.FILE
                    AttachmentKind.Video -> MessageKind.VIDEO
                }
                // Same window rule as text: when window.zzc is set, no download is queued, yet the
                // placeholder Message below is still returned.
                val window = incomingPeriod(now, identity.contactId, message.period, message.aware)
                // The pending record gets a fresh local id but reuses the envelope id as wireId,
                // which ties the download to the Message row built below; it expires 86_400_000 ms
                // (one day) after receipt.
                if (!window.zzc) onAttachmentPending(
                    AttachmentRecord(
                        attachmentId = newId(), messageId = received.native_.id(), contactId = identity.contactId,
                        kind = kind, mime = descriptor.mime,
                        name = descriptor.name, size = descriptor.size,
                        blobSize = descriptor.blobSize,
                        blob = descriptor.blob, downloadToken = descriptor.token,
                        key = descriptor.key, digest = descriptor.digest,
                        width = descriptor.width, height = descriptor.height,
                        durationMs = descriptor.durationMs, thumbnail = descriptor.thumbnail,
                        state = AttachmentState.PENDING,
                        expiresAt = now + 86_400_000,
                        uploadToken = null,
                    ),
                )
                // Attachment Messages carry empty text; the content is reached through the kind
                // and the attachment record keyed by the same envelope id.
                MessageRecord(
                    messageId = received.native_.id(), contactId = identity.contactId,
                    direction = MessageDirection.INCOMING, text = "",
                    state = "DECRYPTED", at = now, wireId = message.id,
                    replyTo = message.replyTo, kind = kind, seq = message.seq,
                    periodId = window.zza,
                )
            }
            is ContactMessage.ProtectedMedia -> {
                // Protected media follows the attachment path but adds a ProtectedMediaRecord, and
                // it may replace the plain key with an opener sealed to the vault.
                val descriptor = message.attachment
                // When window.zzc is set, neither the download nor the protected-media record is
                // created; only the placeholder Message is returned.
                val window = incomingPeriod(now, identity.contactId, message.period, message.aware)
                if (!window.zzc) {
                    // Seal the embedded opener to the vault key when a Spirit
                    // store is present; otherwise the plain key is kept.
                    val sealedOpener = if (spiritStore != null) {
                        // A seal is made only when both a Spirit store and spiritAccess with a
                        // vault public key exist; any other case leaves sealedOpener null and the
                        // plain key in place.
                        spiritAccess?.vaultPublicKey()?.let { vaultPub ->
                            val opener = try { Base64.getDecoder().decode(descriptor.key) }
                            catch (_: Throwable) { null } ?: return@let null
                            // The context bytes join the contact id and the envelope id, so each
                            // sealed opener is bound to one contact and one message.
                            try {
                                Base64.getEncoder().encodeToString(
                                    spiritAccess.sealToVault(
                                        vaultPub,
                                        "protected-item|${identity.contactId}|${received.native_.id()}".toByteArray(),
                                        opener,
                                    ),
                                )
                            } catch (_: Exception) {
                                // A failed seal is not fatal: sealedOpener becomes null and the
                                // item falls back to the unsealed key with storage version 1.
                                null
                            } finally {
                                // The decoded opener bytes are zeroed in finally, so the raw key
                                // does not stay in memory whether sealing succeeds or throws.
                                opener.fill(0)
                            }
                        }
                    } else {
                        null
                    }
                    // When sealing worked, the stored key is blanked and only the sealed copy kept
                    // in the ProtectedMediaRecord can open the item; name and thumbnail are never
                    // stored for protected media.
                    onAttachmentPending(
                        AttachmentRecord(
                            attachmentId = newId(), messageId = received.native_.id(),
                            contactId = identity.contactId,
                            kind = MessageKind.PROTECTED_PHOTO, mime = descriptor.mime,
                            name = null, size = descriptor.size,
                            blobSize = descriptor.blobSize,
                            blob = descriptor.blob, downloadToken = descriptor.token,
                            key = if (sealedOpener != null) "" else descriptor.key,
                            digest = descriptor.digest,
                            width = descriptor.width, height = descriptor.height,
                            durationMs = if (descriptor.kind == AttachmentKind.Video) {
                                // Duration is kept only for video; an image always records 0 even
                                // if the descriptor carries a value.
                                descriptor.durationMs
                            } else {
                                0
                            },
                            thumbnail = null, state = AttachmentState.PENDING,
                            expiresAt = now + 86_400_000,
                            uploadToken = null,
                        ),
                    )
                    // Incoming protected items are recorded with outgoing = false; storageVersion
                    // is 2 when a sealed opener is present, otherwise 1, so readers know where the
                    // key lives.
                    onProtectedSpiritMedia(
                        ProtectedMediaRecord(
                            messageId = received.native_.id(),
                            contactId = identity.contactId,
                            outgoing = false,
                            policy = message.policy.wireJson(),
                            updatedAt = now,
                            vaultKey = sealedOpener,
                            keyVersion = if (sealedOpener != null) 2 else 1,
                        ),
                    )
                }
                // Returned whether or not the window suppressed the download, like the ordinary
                // attachment branch.
                MessageRecord(
                    messageId = received.native_.id(), contactId = identity.contactId,
                    direction = MessageDirection.INCOMING, text = "",
                    state = "DECRYPTED", at = now, wireId = message.id,
                    replyTo = message.replyTo, kind = MessageKind.PROTECTED_PHOTO,
                    seq = message.seq, periodId = window.zza,
                )
            }
            is ContactMessage.ProtectedMediaEvent -> {
                // The event is only applied to a protected photo this side sent; the lookup chain
                // yields null for an unknown wire id, an incoming row or a non-protected kind.
                val record = store.messageByWireId(identity.contactId, message.target)
                    ?.takeIf {
                        it.direction == MessageDirection.OUTGOING &&
                            it.kind == MessageKind.PROTECTED_PHOTO
                    }
                    ?.let { store.protectedMedia(it.messageId) }
                    ?.takeIf {
                        // An item already in BREACH is left alone, and an event whose id matches
                        // the stored eventId is a duplicate and is skipped, so repeated delivery
                        // does not bump updatedAt.
                        it.outgoing && it.state != ProtectedMediaState.BREACH &&
                            it.eventId != message.id
                    }
                if (record != null) {
                    // The event id is stored so that the same event arriving again is recognised
                    // by the check above.
                    store.saveProtectedMedia(
                        record.copy(
                            state = ProtectedMediaState.BREACH,
                            eventId = message.id,
                            updatedAt = now,
                            breachReason = message.reason?.wire,
                        ),
                    )
                    changed()
                }
                null
            }
            is ContactMessage.ProtectedMediaStatus -> {
                // A status message is applied at most once per outgoing protected photo: once
                // statusSent is true, later statuses are ignored.
                val record = store.messageByWireId(identity.contactId, message.target)
                    ?.takeIf {
                        it.direction == MessageDirection.OUTGOING &&
                            it.kind == MessageKind.PROTECTED_PHOTO
                    }
                    ?.let { store.protectedMedia(it.messageId) }
                    ?.takeIf { it.outgoing && !it.statusSent }
                if (record != null) {
                    store.saveProtectedMedia(record.copy(statusSent = true, updatedAt = now))
                    changed()
                }
                null
            }
            is ContactMessage.Capabilities -> {
                // Stored in the per-contact capability cache.
                spiritStore?.let {
                    // With a Spirit store, the whole capability row is replaced, including the
                    // spirit and protected_view flags.
                    val values = ContentValues()
                    values.put("contact_id", identity.contactId)
                    values.put("protected_media", message.protectedMedia)
                    values.put("spirit", if (message.spirit) 1 else 0)
                    values.put("protected_view", if (message.protectedView) 1 else 0)
                    it.db.insertWithOnConflict("contact_caps", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    // This returns from handleContactMessage itself, not only from the let block,
                    // so the primary-store write below is skipped.
                    return null
                }
                // Without a Spirit store, insert-ignore followed by update changes only
                // protected_media and keeps any other columns of an existing row; the transaction
                // makes the two statements apply together.
                val db = store.db
                db.beginTransaction()
                try {
                    val values = ContentValues()
                    values.put("contact_id", identity.contactId)
                    values.put("protected_media", message.protectedMedia)
                    db.insertWithOnConflict("contact_caps", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                    val update = ContentValues()
                    update.put("protected_media", message.protectedMedia)
                    db.update("contact_caps", update, "contact_id = ?", arrayOf(identity.contactId))
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                null
            }
            is ContactMessage.SpiritMode -> {
                // Spirit-mode messages are handled entirely by spiritReceived and yield no
                // Message.
                spiritReceived(identity, message, now)
                null
            }
            is ContactMessage.Delete -> {
                // A plain Delete tombstones only an incoming Message with that wire id; when it
                // finds a row, its local blob is also removed.
                val row = store.tombstone(identity.contactId, message.target, MessageDirection.INCOMING)
                row?.let { deleteLocalBlob(it) }
                null
            }
            is ContactMessage.DeleteBoth -> {
                // DeleteBoth passes a null direction, so it may match a Message in either
                // direction.
                val row = store.tombstone(identity.contactId, message.target, null)
                if (row == null) {
                    // Target not stored: tombstone its wire id unless a Message
                    // with that wire id is already present.
                    val horizon = now + 86_400_000
                    val history = store.messages(identity.contactId)
                    // The tombstone is written when history is null or empty, or when no stored
                    // Message has the target wire id; if one does exist, nothing is written.
                    val earlyClear = history.isNullOrEmpty()
                    if (earlyClear || history.none { it.wireId == message.target }) {
                        store.tombstoneWire(horizon, identity.contactId, message.target)
                    }
                    null
                } else {
                    // A matched row loses its local blob at once; its remote copy is only queued,
                    // and only when an attachment service is wired, the row has an upload token
                    // and the blob id is non-empty.
                    deleteLocalBlob(row)
                    val svc = attachmentService
                    val leaseId = row.uploadToken
                    if (svc != null && leaseId != null && !row.blob.isEmpty()) {
                        pendingUploadDeletes.add(row.blob to leaseId)
                    }
                    null
                }
            }
            is ContactMessage.Receipt -> {
                // Applied only when the matching receipt setting is on.
                val effective = receiptSettingsNow()
                when (message.kind) {
                    // For example, a Read receipt that arrives while read receipts are off changes
                    // nothing, while Delivered receipts are still applied if that setting is on.
                    ReceiptKind.Delivered -> if (effective.delivered) {
                        store.applyReceipt(identity.contactId, message.ids, Receipt.DELIVERED)
                    }
                    ReceiptKind.Read -> if (effective.read) {
                        store.applyReceipt(identity.contactId, message.ids, Receipt.READ)
                    }
                }
                null
            }
            is ContactMessage.PrivacyRequest -> {
                // Requests from a contact that is not established are ignored; the policy's
                // effective view of the stored record is used, not the raw record.
                if (identity.established) {
                    val current = privacyRecord(identity.contactId)
                    val effective = PhotoPrep.effective(current, now, privacyPolicy)
                    val periodId = effective.requestId
                    val mine = effective.requestMine
                    val state = effective.state
                    // A request to turn on while already ACTIVE or awaiting disable is answered
                    // with agreement and no state change, so a re-sent request gets a reply.
                    val update = if (message.on &&
                        (state == PrivacyState.ACTIVE || state == PrivacyState.DISABLE_REQUESTED)
                    ) {
                        // Already on / already agreed to disable: re-send
                        // the agreement and leave the local record as it is.
                        OrderPlan(
                            effective,
                            listOf(ContactMessage.PrivacyResponse(message.id, effective.periodId, true)),
                        )
                    } else if (!message.on &&
                        (
                            state == PrivacyState.OFF ||
                                (state == PrivacyState.REQUESTED && mine)
                            )
                    ) {
                        // Off, or a crossed request of ours: agree without a notice.
                        OrderPlan(
                            effective,
                            listOf(ContactMessage.PrivacyResponse(message.id, effective.periodId, true)),
                        )
                    } else {
                        // pending is the state a request in this direction moves to: REQUESTED for
                        // on, DISABLE_REQUESTED for off.
                        val pending = if (message.on) PrivacyState.REQUESTED else PrivacyState.DISABLE_REQUESTED
                        if (state == pending) {
                            // Both sides sent the same request, so it settles at once; when
                            // turning on, the smaller of our request id and the peer's becomes the
                            // period id, and no period is set when turning off.
                            if (mine) {
                                // Both sides asked for the same change: settle it now.
                                val settled = PhotoPrep.settled(
                                    effective,
                                    if (message.on) PrivacyState.ACTIVE else PrivacyState.OFF,
                                    now,
                                    if (message.on) listOfNotNull(periodId, message.id).min() else null,
                                )
                                // Settling sends an acceptance for the peer's request and adds the
                                // on or off notice.
                                OrderPlan(
                                    settled,
                                    listOf(ContactMessage.PrivacyResponse(message.id, settled.periodId, true)),
                                    if (message.on) {
                                        "Privacy Mode is on."
                                    } else {
                                        "Privacy Mode is off. Messages from while it was on stay locked."
                                    },
                                )
                            } else if (periodId == message.id) {
                                // The peer re-sent the request already held:
                                // keep the record unchanged.
                                OrderPlan(effective)
                            } else {
                                // The same pending state exists but the request is the peer's,
                                // under another id: the peer's newer request id and time replace
                                // the stored ones.
                                OrderPlan(
                                    effective.copy(
                                        requestId = message.id,
                                        requestedAt = now,
                                        updatedAt = now,
                                    ),
                                )
                            }
                        } else if (if (message.on) state == PrivacyState.OFF else state == PrivacyState.ACTIVE) {
                            OrderPlan(
                                effective.copy(
                                    state = pending,
                                    requestId = message.id,
                                    requestMine = false,
                                    requestOn = message.on,
                                    requestedAt = now,
                                    updatedAt = now,
                                ),
                            )
                        } else {
                            // Any other combination keeps the effective record unchanged, but it
                            // is still passed through applyPrivacy.
                            OrderPlan(effective)
                        }
                    }
                    // applyPrivacy receives every outcome computed above, including the unchanged
                    // ones, together with any replies and notice.
                    applyPrivacy(identity, update, now)
                }
                null
            }
            is ContactMessage.PrivacyResponse -> {
                val current = privacyRecord(identity.contactId)
                // A response is used only when it answers our own open request with the same id
                // and arrives within 172_800_000 ms (two days) of requestedAt; otherwise it is
                // ignored.
                val update: OrderPlan<PrivacyModeRecord, ContactMessage>? = if (current.requestMine &&
                    current.requestId == message.id && now - current.requestedAt < 172_800_000L
                ) {
                    val on = current.requestOn
                    // open is read before settling, so it reflects the request as it was when the
                    // response arrived.
                    val open = PhotoPrep.open(current)
                    if (message.accept) {
                        // The notice depends on direction and on open: an accepted request to turn
                        // off that was no longer open gets the message that the contact had
                        // already allowed it.
                        val text = when {
                            on -> "Privacy Mode is on."
                            !open -> "@{name} had already allowed turning Privacy Mode off. Messages from while it was on stay locked."
                            else -> "Privacy Mode is off. Messages from while it was on stay locked."
                        }
                        // The sender's period is used when given, else the request id.
                        val settled = PhotoPrep.settled(
                            current,
                            if (on) PrivacyState.ACTIVE else PrivacyState.OFF,
                            now,
                            if (on) message.period ?: message.id else null,
                        )
                        OrderPlan(settled, notice = text)
                    } else {
                        // A declined request reverts to its opposite target: a declined request to
                        // turn on settles OFF, a declined request to turn off settles ACTIVE, and
                        // lastDeclinedAt is set to now.
                        val settled = PhotoPrep.settled(
                            current,
                            if (!on) PrivacyState.ACTIVE else PrivacyState.OFF,
                            now,
                            null,
                        ).copy(declinedAt = now)
                        OrderPlan(settled, notice = "Privacy Mode request declined.")
                    }
                } else null
                if (update != null) applyPrivacy(identity, update, now)
                null
            }
            is ContactMessage.PrivacyCancel -> {
                val current = privacyRecord(identity.contactId)
                val update: OrderPlan<PrivacyModeRecord, ContactMessage>? = PhotoPrep.effective(current, now, privacyPolicy).let { state ->
                    if (PhotoPrep.open(state) && !state.requestMine && state.requestId == message.id) {
                        OrderPlan(
                            PhotoPrep.settled(
                                state,
                                if (!state.requestOn) PrivacyState.ACTIVE else PrivacyState.OFF,
                                now,
                                null,
                            ),
                            notice = "Privacy Mode request withdrawn.",
                        )
                    } else if ((
                            state.state == PrivacyState.ACTIVE ||
                                state.state == PrivacyState.DISABLE_REQUESTED
                            ) &&
                        state.periodId == message.id
                    ) {
                        // The cancel names the active period instead, so Privacy Mode is turned
                        // off.
                        OrderPlan(
                            PhotoPrep.settled(state, PrivacyState.OFF, now, null),
                            notice = "Privacy Mode request withdrawn. Privacy Mode is off; messages from that moment stay locked.",
                        )
                    } else {
                        // A cancel that matches neither case is ignored without a reply.
                        null
                    }
                }
                if (update != null) applyPrivacy(identity, update, now)
                null
            }
            is ContactMessage.PrivacyHistoryRequest -> {
                val current = privacyRecord(identity.contactId)
                // The peer's history request is stored only while Privacy Mode is active, and a
                // request with the same id as the stored one is not written again.
                if (PhotoPrep.isActive(current, now, privacyPolicy) &&
                    current.theirHistoryRequestId != message.id
                ) {
                    store.savePrivacyMode(
                        current.copy(
                            theirHistoryRequestId = message.id,
                            theirHistoryBefore = message.before,
                            theirHistoryRequestedAt = now,
                            updatedAt = now,
                        ),
                    )
                }
                null
            }
            is ContactMessage.PrivacyHistoryGrant -> {
                val current = privacyRecord(identity.contactId)
                // A grant counts only when it answers our own open history request and Privacy
                // Mode is still active; a grant with a stale id is ignored.
                if (current.historyRequestId == message.id &&
                    PhotoPrep.isActive(current, now, privacyPolicy)
                ) {
                    val historyBefore = current.historyBefore
                    // With no cutoff stored, the grant is ignored and the open request is not
                    // cleared.
                    if (historyBefore != null) {
                        // Eligible means incoming, not deleted, with a wire id and a seq below the
                        // cutoff; a null seq counts as Long.MAX_VALUE and is never eligible. For
                        // example, with a cutoff of 100 and rows at seq 40, 120 and null, only seq
                        // 40 qualifies.
                        val eligible = store.messages(identity.contactId).filter {
                            it.direction == MessageDirection.INCOMING &&
                                it.kind != MessageKind.DELETED &&
                                it.wireId != null &&
                                (it.seq ?: Long.MAX_VALUE) < historyBefore
                        }.associateBy { it.wireId!! }
                        // Only ids the peer granted that are also eligible here are accepted; ids
                        // for messages that are missing or too new are dropped silently.
                        val accepted = message.ids.filter(eligible::containsKey)
                        val db = store.db
                        db.beginTransaction()
                        try {
                            // The inserts run in one transaction, and insert-ignore makes a
                            // repeated grant of the same wire id a no-op.
                            accepted.forEach {
                                val values = ContentValues()
                                values.put("contact_id", identity.contactId)
                                values.put("wire_id", it)
                                values.put("granted_at", now)
                                db.insertWithOnConflict("privacy_grant", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                            }
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                        // The history request is cleared after the grant rows are written, so a
                        // second grant with the same id no longer matches.
                        store.savePrivacyMode(
                            current.copy(
                                historyRequestId = null,
                                historyBefore = null,
                                historyRequestedAt = null,
                                updatedAt = now,
                            ),
                        )
                        // The note gives the accepted count: granting two ids of which one still
                        // qualifies yields "allowed 1 more message."
                        store.insertNote(
                            note(
                                now,
                                identity.contactId,
                                if (accepted.isEmpty()) {
                                    "@${identity.username} allowed more messages, but none are still here."
                                } else {
                                    "@${identity.username} allowed ${accepted.size} more message${if (accepted.size == 1) "" else "s"}."
                                },
                            ),
                        )
                    }
                }
                null
            }
            is ContactMessage.PrivacyHistoryDecline -> {
                val current = privacyRecord(identity.contactId)
                // A decline clears our open history request only when its id matches, and leaves a
                // note.
                if (current.historyRequestId == message.id) {
                    store.savePrivacyMode(
                        current.copy(
                            historyRequestId = null,
                            historyBefore = null,
                            historyRequestedAt = null,
                            updatedAt = now,
                        ),
                    )
                    store.insertNote(
                        note(
                            now,
                            identity.contactId,
                            "@${identity.username} declined to reopen more messages.",
                        ),
                    )
                }
                null
            }
            is ContactMessage.Unknown -> null
            is ContactMessage.Keys -> {
                // Store the sender's current fallback key pair.
                store.saveContact(
                    identity.copy(
                        fallbackKey = message.fallbackKey,
                        fallbackSignature = message.fallbackSignature,
                    ),
                )
                backupOutOfDate()
                null
            }
            is ContactMessage.ProfilePhoto -> {
                val contactId = identity.contactId
                // A photo is applied only from an established, unblocked contact, and only when
                // its version is newer than the stored version.
                if (identity.established && !identity.blocked) {
                    val photoVersion = message.version
                    if (photoVersion > store.profilePhotoVersion(contactId)) {
                        val acceptedAt = photoAcceptedAt[contactId]
                        // At most one accepted photo per contact per minute; a removal always applies.
                        if (acceptedAt == null || now - acceptedAt >= 60_000L || message.jpeg == null) {
                            val jpeg = message.jpeg
                            if (jpeg == null) {
                                // A null jpeg clears the photo and records the new version; this
                                // also counts toward the rate limit.
                                store.clearProfilePhoto(photoVersion, contactId)
                            } else {
                                // Oversized or unsanitizable photos return early, before
                                // photoAcceptedAt is set, so they do not use up the contact's
                                // minute.
                                if (jpeg.size > 49_152) return null
                                val sanitized = runCatching { photoSanitizer(jpeg) }.getOrNull() ?: return null
                                val values = ContentValues()
                                values.put("owner", contactId)
                                values.put("version", photoVersion)
                                // Only the sanitizer's output is stored, never the bytes as
                                // received; from_avatar 0 marks a photo that came from a contact
                                // message.
                                values.put("jpeg", sanitized)
                                values.put("from_avatar", 0)
                                values.put("updated_at", now)
                                store.db.insertWithOnConflict(
                                    "profile_photo", null, values, SQLiteDatabase.CONFLICT_REPLACE,
                                )
                            }
                            // The time of acceptance is recorded only after a clear or a
                            // successful write.
                            photoAcceptedAt[contactId] = now
                            changed()
                        }
                    }
                }
                null
            }
            is ContactMessage.Gallery -> {
                // The gallery decides what to do with the peer, given whether the contact is
                // established and unblocked; with no gallery wired, the message is dropped but
                // changed() still runs.
                gallery?.received(
                    contactId = identity.contactId,
                    incoming = identity.established && !identity.blocked,
                    message = message,
                )
                changed()
                null
            }
            is ContactMessage.GalleryEvent -> {
                val gallery = gallery
                if (gallery != null) {
                    val contactId = identity.contactId
                    val settings = gallery.settings
                    val item = message.item
                    // Only an own entry that carries a policy is withheld.
                    if (gallery.ownEntries().any { it.first.entry.id == item && it.first.entry.policy != null }) {
                        gallery.store.markGallery(contactId, item, "withheld")
                        // Flags are set to renew tokens and show a breach notice.
                        settings.saveSetting("gallery_renew_tokens", "1")
                        settings.saveSetting("gallery_breach_notice", "1")
                        // gallery_version is bumped as text: a stored "7" becomes "8", and a
                        // missing or non-numeric value is treated as 0, giving "1".
                        val galleryVersion = settings.setting("gallery_version")?.toLongOrNull() ?: 0L
                        settings.saveSetting("gallery_version", (galleryVersion + 1L).toString())
                        // The change counter is raised last, so observers see the settings already
                        // written.
                        gallery.changes.value = gallery.changes.value + 1L
                    }
                }
                null
            }
            is ContactMessage.Request, is ContactMessage.Accept,
            is ContactMessage.Decline, is ContactMessage.Renew,
            -> {
                // An Accept stores the peer's outbound mailbox and write token, then removes our
                // outgoing requests to this contact; when contact.outbound is null, nothing is
                // written.
                if (message is ContactMessage.Accept) {
                    contact.outbound?.let { outbound ->
                        store.saveContact(
                            identity.copy(
                                outboundMailboxId = outbound.id.value,
                                outboundWrite = outbound.write.token,
                            ),
                        )
                        backupOutOfDate()
                        store.requests().filter {
                            it.sessionId == identity.contactId && it.direction == RequestDirection.OUTGOING
                        }.forEach { store.deleteRequest(it.requestId) }
                        // The new contact gets this account's photo, capabilities and gallery at once.
                        shareSoon()
                    }
                    null
                } else {
                    // A Decline marks our outgoing requests as DECLINED and then removes the
                    // contact; Request and Renew reach this branch but cause no writes here.
                    if (message is ContactMessage.Decline) {
                        store.requests().filter {
                            it.sessionId == identity.contactId && it.direction == RequestDirection.OUTGOING
                        }.forEach { store.saveRequest(it.copy(state = RequestState.DECLINED)) }
                        // Rejection destroys the temporary exchange mailbox
                        // and removes the contact.
                        runCatching { relay.destroy(inbound(identity)) }
                        store.deleteContact(identity.contactId)
                        backupOutOfDate()
                    }
                    null
                }
            }
            else -> null
        }
    }


    // ---- part 10 ----
/*
 * Files incoming intros as contact requests, answers block and protection questions, and clears
 * messages whose privacy period has lapsed, all over a SecureDatabase held in store. Period
 * questions share one path: a PrivacyModeRecord goes through PhotoPrep.effective with the shared
 * privacyPolicy, and only then is it asked which periods are live. This keeps incomingPeriod,
 * livePeriods and locallyProtects consistent at a given time. The suspend helpers run their store
 * calls inside work. Protected attachments are refused by openAttachment and the legacy path.
 */
/**
 * The constructor is private; spiritStore and spiritAccess may be null, and locallyProtects and
 * myEpoch then fall back to false and 0.
 */


    /** A received intro, stored as an incoming contact request. */
    suspend fun handleIntro(envelope: ReceivedEnvelope, serverTime: Long) {
        try {
            // openRequest either returns a verified request or throws one of the exceptions
            // handled below; each outcome saves at most one INCOMING record, always under a fresh
            // id.
            val request = exchange().openRequest(envelope)
            if (isBlocked(request.ed25519, request.username)) return       // silently drop
            store.saveRequest(
                ContactRequestRecord(
                    requestId = newId(),
                    direction = RequestDirection.INCOMING,
                    username = request.username,
                    state = RequestState.VERIFIED,
                    sessionId = request.localId,
                    createdAt = serverTime,
                    ed25519 = request.ed25519,
                    curve25519 = request.curve25519,
                    replyMailboxId = request.replyTo.id.value,
                    replyWrite = request.replyTo.write.token,
                ),
            )
        } catch (e: VerificationDeferredException) {
            // Intro that could not be verified this round: stored as deferred.
            val message = e.pending.inner as ContactMessage.Request
            // Only the claimed username is known at this point, so the block check cannot match an
            // identity key.
            if (isBlocked(null, message.from)) return
            store.saveRequest(
                ContactRequestRecord(
                    requestId = newId(),
                    direction = RequestDirection.INCOMING,
                    username = message.from,
                    state = RequestState.DEFERRED,
                    sessionId = e.pending.transportSenderDeviceId,
                    createdAt = serverTime,
                    replyMailboxId = message.replyMailbox.id as String,
                    replyWrite = message.replyMailbox.write as String,
                    claimedKey = e.pending.replyMailboxPublicKey,
                    directoryInvite = message.directoryInvite,
                ),
            )
        } catch (rejection: ContactRejectedException) {
            // A rejection is stored only when it names a claimed username.
            val claimed = rejection.claimedUsername ?: return
            // No keys or reply mailbox are stored here, so this record cannot be answered; it
            // keeps the claimed name and the rejection reason.
            store.saveRequest(
                ContactRequestRecord(
                    requestId = newId(),
                    direction = RequestDirection.INCOMING,
                    username = claimed,
                    state = RequestState.REJECTED,
                    sessionId = newId(),
                    createdAt = serverTime,
                    reason = rejection.reason.name,
                ),
            )
        } catch (e: CryptoFailure) {
        } catch (e: IdentityProtocolException) {
            // Undecryptable or malformed intros are dropped without creating a request.
        }
    }

    /** Whether any contact is locked. */
    suspend fun hasLockedContacts(): Boolean =
        work { store.contacts().count { it.locked } } > 0

    /** Period id for an incoming item, and whether that period is no longer live. */
    fun incomingPeriod(n: Long, from: String, bodyHint: String?, protected: Boolean): zzv {
        // A missing record leaves state null, and that null is passed on to isActive and
        // livePeriods.
        val record = store.privacyMode(from)
        // Resolve a lapsed window once, so both inputs below read current state.
        val state = record?.let { PhotoPrep.effective(it, n, privacyPolicy) }
        val protectedNow = PhotoPrep.isActive(state, n, privacyPolicy)
        // A body hint always wins. Without one, only an unprotected item arriving while the mode
        // is active claims the current periodId; a protected item without a hint claims nothing.
        val claimed = bodyHint ?: if (!protected && protectedNow) state?.periodId else null
        // reopen is true only for a claimed period missing from the live set, for example a hint
        // naming a period that has since ended.
        val reopen = claimed != null && claimed !in PhotoPrep.livePeriods(state)
        return zzv(claimed, reopen)
    }

    /** Whether an identity key or username is on the block list. */
    fun isBlocked(identityKey: String?, username: String): Boolean {
        val blocked = store.blocked()
        if (blocked.isEmpty()) return false
        // A block entry matches either the exact identity key or an ed25519 field holding the
        // username prefixed with @, so a username block works even before any key is known.
        return blocked.any { identity ->
            (identityKey != null && identity.ed25519 == identityKey) || identity.ed25519 == "@$username"
        }
    }

    /** Old-scheme opening: the record plus its v1 policy, only for v1 keys and
     *  only while the legacy viewer is enabled. */
    fun legacyViewable(
        messageId: String,
        requester: String,
    ): Pair<ProtectedMediaRecord, ProtectedMediaPolicy> {
        // viewable runs first, so any failure there propagates before the legacy checks.
        val (record, policy) = viewable(messageId, requester)
        // All three must hold: policy version 1, record key version 1, and the legacy viewer
        // enabled. Otherwise error throws IllegalStateException.
        if (policy.version != 1 || record.keyVersion != 1 || !legacyProtectedViewer) {
            error("Verify to continue.")
        }
        return record to policy
    }

    /** Live periods of a relationship. */
    fun livePeriods(now: Long, contactId: String): Set<String> {
        val record = store.privacyMode(contactId)
        // This is the same effective-state step as in incomingPeriod, so both agree on which
        // periods are live at the same time.
        val state = record?.let { PhotoPrep.effective(it, now, privacyPolicy) }
        return PhotoPrep.livePeriods(state)
    }

    /** Protects locally when the Spirit Mode record does, or when the user
     *  protects and the contact is established and not blocked. */
    fun locallyProtects(contact: ContactIdentity, now: Long, userProtects: Boolean): Boolean {
        // Without a Spirit Mode store nothing is protected locally, even when the user asked for
        // it.
        val v2s = spiritStore ?: return false
        val record = v2s.spiritMode(contact.contactId)
        val confirmedContact = contact.established && !contact.blocked
        // Either condition is enough; an active Spirit Mode record protects whatever userProtects
        // says.
        return OrderRules.protects(record, now, privacyPolicy) || (userProtects && confirmedContact)
    }

    /** Clears messages whose period is no longer live: empties their text,
     *  removes their attachments, protected media and grants, then deletes
     *  the local blobs. */
    fun lockStale(contactId: String, state: PrivacyModeRecord) {
        // While the user's own request to switch on is pending, only requestId stays live;
        // otherwise only periodId does. For example, REQUESTED with requestMine, requestOn and
        // requestId r1 keeps r1 and clears every other period.
        val live = when {
            state.state == PrivacyState.REQUESTED && state.requestMine && state.requestOn ->
                state.requestId?.let { setOf(it) } ?: emptySet()
            else -> state.periodId?.let { setOf(it) } ?: emptySet()
        }
        val db = store.db
        db.beginTransaction()
        val keyBlobsToDelete = try {
            // With no live period the NOT IN clause is dropped, so every message of the contact
            // that has a period is cleared. Rows with a null period_id are never touched.
            val keySql = "contact_id = ? AND period_id IS NOT NULL" +
                if (live.isEmpty()) "" else " AND period_id NOT IN (${live.joinToString(", ") { "?" }})"
            // Only rows that still have text or an attachment are fetched, so tombstoned rows are
            // skipped here. The update below uses keySql and rewrites every matching row.
            val messageSql = "$keySql AND (text != '' OR id IN (SELECT message_id FROM attachment))"
            // The arguments line up with the placeholders: contactId first, then one per live id.
            val keyArgs = arrayOf(contactId, *live.toTypedArray())
            val messages = db.rawQuery("SELECT * FROM message WHERE $messageSql", keyArgs).use { cursor ->
                buildList { while (cursor.moveToNext()) add(SecureDatabase.messageFrom(cursor)) }
            }
            val keyBlobs = messages
                .mapNotNull { message ->
                    val blob = store.attachmentWhere("message_id = ?", arrayOf(message.messageId)).firstOrNull()
                    db.delete("attachment", "message_id = ?", arrayOf(message.messageId))
                    db.delete("protected_media", "message_id = ?", arrayOf(message.messageId))
                    message.wireId?.let {
                        db.delete("privacy_grant", "contact_id = ? AND wire_id = ?", arrayOf(message.contactId, it))
                    }
                    blob
                }
            // Rows stay in place with empty text and null reply_to and sealed, so message ids
            // survive.
            val values = ContentValues()
            values.put("text", "")
            values.putNull("reply_to")
            values.putNull("sealed")
            db.update("message", values, keySql, keyArgs) // tombstone in place
            db.setTransactionSuccessful()
            keyBlobs
        } finally {
            db.endTransaction()
        }
        // Blobs are deleted only after the commit. If anything inside throws, endTransaction rolls
        // back and no blob is removed.
        keyBlobsToDelete.forEach { deleteLocalBlob(it) }
    }

    /**
     * This throws IllegalStateException when no account is stored; notifyingBoxes reads
     * store.account() directly to avoid that.
     */
    internal fun me(): AccountRecord = store.account() ?: error("No account on this phone.")

    /** Current keyring epoch, or 0 when it cannot be read. */
    fun myEpoch(): Int =
        spiritAccess?.let { runCatching { (it.keyring() as SpiritKeyring).keyEpoch() }.getOrNull() } ?: 0

    /** A local note, stored as an incoming message. */
    internal fun note(n: Long, from: String, text: String) = MessageRecord(newId(), from, MessageDirection.INCOMING, text, "NOTE", n)

    /** Mailboxes to watch: the intro inbox unless requests are muted, plus
     *  every contact that is neither blocked nor locked. */
    fun notifyingBoxes(): List<InboundMailbox> {
        // Without an account there is nothing to watch, and an empty list is returned rather than
        // an error.
        val me = store.account() ?: return emptyList()
        val boxes = mutableListOf<InboundMailbox>()
        // Only the exact value "1" mutes requests; a missing or different setting keeps the intro
        // inbox.
        if (store.setting("requests.muted") != "1") boxes += introInbox(me)
        store.contacts().filter { !it.blocked && !it.locked }
            .forEach { boxes += inbound(it) }
        return boxes
    }

    /**
     * The protected check comes first, so protected media never reaches decryptAttachment through
     * this path.
     */
    suspend fun openAttachment(contactId: String, messageId: String): Any? =
        work { store.protectedMedia(messageId) != null }.let { protected ->
            if (protected) {
                error("Open this protected photo from its card.")
            } else decryptAttachment(contactId, messageId)
        }


    // ---- part 11 ----
/*
 * Prepares protected attachments and reports each contact's privacy-mode status from the
 * SecureDatabase. prepareProtected runs a verify step, downloads the attachment if it is still
 * pending, then dismisses the previous reference and requires the result to be READY.
 * privacyStatus combines the effective privacy record with grant rows that it queries only while
 * the mode is active.
 */
    /**
     * Throws the protected-gone error when verification returns null or the final state is not
     * READY.
     */
    override suspend fun prepareProtected(reference: String, previousReference: String) {
        val imported = work { protectedAttachment(reference, previousReference) }
            ?: throw protectedGone

        if (imported.state == AttachmentState.PENDING) {
            try {
                download(imported)
            } catch (error: CancellationException) {
                // Cancellation is rethrown as it is, so a cancelled coroutine never turns into a
                // user-facing network error.
                throw error
            } catch (error: Exception) {
                throw UserFacingException(networkMessage(error), null)
            }
        }

        val prepared = work { protectedAttachment(reference, previousReference) }
        if (prepared?.state != AttachmentState.READY) throw protectedGone
    }

    /**
     * When no record is stored, a new record for the contact is returned, so the result is never
     * null.
     */
    fun privacyRecord(contactId: String): PrivacyModeRecord =
        store.privacyMode(contactId) ?: PrivacyModeRecord(contactId = contactId)

    fun privacyStatus(now: Long, contactId: String): PrivacyModeStatus {
        // All later checks use the effective record at now, not the raw stored one.
        val record = PhotoPrep.effective(privacyRecord(contactId), now, privacyPolicy)
        val requestMine = record.requestMine
        // Both request states count as pending, and requestMine decides which side asked.
        val pending = record.state == PrivacyState.REQUESTED || record.state == PrivacyState.DISABLE_REQUESTED
        val active = PhotoPrep.isActive(record, now, privacyPolicy)
        val granted = if (active) {
            // Grant wire ids are read only while the mode is active; otherwise granted is an empty
            // set.
            store.db.rawQuery("SELECT wire_id FROM privacy_grant WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(cursor.getColumnIndexOrThrow("wire_id")))
                    }
                }
            }.toSet()
        } else {
            emptySet()
        }
        // History requests expire after 24 hours.
        return PrivacyModeStatus(
            active = active,
            waitingForThem = pending && requestMine,
            myRequestOn = record.requestOn,
            theirRequestOn = if (pending && !requestMine) record.requestOn else null,
            canRequest = PhotoPrep.canRequest(record, !active, now, privacyPolicy),
            grants = granted,
            historyRequestOpen = active && record.historyRequestId != null &&
                now - (record.historyRequestedAt ?: 0L) < 86_400_000L,
            theirHistoryRequest = active && record.theirHistoryRequestId != null &&
                now - (record.theirHistoryRequestedAt ?: 0L) < 86_400_000L,
        )
    }

    // ---- part 12 ----
/*
 * Processes one stored inbound envelope at a time and also answers protected-view callbacks by
 * delegating them to ProtectedApi inside work. process decodes the envelope, sends intro envelopes
 * to handleIntro, looks up the sending contact and decrypts through handleContactMessage. On a
 * crypto failure it may accept a session renewal. It then seals the record and any attachment,
 * stores them and removes the envelope from the inbox, often in one transaction, records
 * diagnostic counters, queues delivered receipts in pendingDelivered and reports protection status
 * for stored protected media.
 */


    /** Delivered receipts waiting to be sent, by contact id. */
    val pendingDelivered = LinkedHashMap<String, MutableList<String>>()

    /**
     * A save check passes permitsReopen = true, while the session checks below pass false, so only
     * saving tolerates a reopened view.
     */
    override suspend fun protectedV2SaveAllowed(version: String, viewId: String): Boolean = this.work {
        ProtectedApi.verifyView(this.store, version, viewId, permitsReopen = true).policy.download
    }

    override suspend fun protectedV2Progress(version: String, viewId: String, sequence: Int, atMs: Long, frontMs: Int) {
        val accepted = this.work {
            ProtectedApi.acknowledgeViewProgress(this.store, version, viewId, sequence, atMs, frontMs)
        }
        // The view is marked revealed only when ProtectedApi accepted this progress report.
        if (accepted) this.markRevealed(version, viewId)
    }

    override suspend fun protectedV2Session(version: String, viewId: String) = this.work {
        ProtectedApi.verifyView(this.store, version, viewId, permitsReopen = false)
    }

    override suspend fun protectedV2Breach(version: String, viewId: String, reason: ProtectedBreachReason) {
        OrderRules.protectedBreachDestructive(this, version, viewId, reason)
    }

    override suspend fun protectedBreach(version: String, messageId: String) {
        // The older breach callback carries no reason, so it always reports VIEWER_LIMIT_EXCEEDED.
        OrderRules.protectedBreachDestructive(this, version, messageId, ProtectedBreachReason.VIEWER_LIMIT_EXCEEDED)
    }

    /**
     * Unlike protectedV2Progress, markRevealed runs after markViewOpened whatever that call
     * returns.
     */
    override suspend fun protectedViewCounted(version: String, messageId: String, sequence: Int) { this.work {
        ProtectedApi.markViewOpened(this.store, version, messageId, sequence)
    }
        this.markRevealed(version, messageId) }

    override suspend fun protectedSession(version: String, messageId: String) = this.work { ProtectedApi.verifyView(this.store, version, messageId, permitsReopen = false) }

    suspend fun process(envelope: StoredEnvelope, now: Long) {
        diagCount(DeliveryCounter.Processed)
        val incoming = try {
            // Any decode exception completes the envelope with no record, so a malformed body is
            // dropped rather than retried.
            ReceivedEnvelope.fromWire(envelope.envelopeId, envelope.body)
        } catch (error: Exception) {
            diagFail(DeliveryCounter.DecodeFailed, error, now)
            store.completeEnvelope(envelope.envelopeId, null)
            return
        }
        // Intro envelopes skip the contact lookup entirely and are always completed afterwards.
        if (envelope.source == "intro") {
            handleIntro(incoming, now)
            store.completeEnvelope(envelope.envelopeId, null)
            return
        }
        val contact = store.contact(envelope.source)
        if (contact == null) {
            // A claimed source we have no contact for is an unknown sender,
            // not a decryption failure.
            diagCount(DeliveryCounter.UnknownSource)
            store.completeEnvelope(envelope.envelopeId, null)
            return
        }
        // These are vars so the callbacks given to handleContactMessage can fill in the media
        // grant and attachment while it runs.
        var record: MessageRecord? = null
        var attachment: AttachmentRecord? = null
        var mediaGrant: ProtectedMediaRecord? = null
        var sessionFailed = false
        // IOException is the only failure that returns without completing the envelope; every
        // other failure sets sessionFailed and falls through, so the envelope is still completed.
        try {
            record = handleContactMessage(contact, incoming, now, { mediaGrant = it }, { attachment = it })
        } catch (error: IOException) {
            // The envelope stays in the inbox to be processed again later.
            diagFail(DeliveryCounter.RetryLater, error, now)
            return
        } catch (error: CryptoFailure) {
            // Renewal is tried only when the envelope sets up a session and its claimed Curve25519
            // key equals the key stored for the contact.
            if (incoming.native_.isSessionSetup()
                && incoming.native_.claimedSenderCurve25519() == contact.identityCurve25519
            ) {
                try {
                    // The sender's claimed identity matches the contact: accept the
                    // new session instead of failing the message.
                    exchange().acceptRenewal(contact.contactId, contact.username,
                        contact.identityEd25519, contact.identityCurve25519, incoming)
                    // sessionFailed stays true even when renewal succeeds, so the stored note
                    // skips the Stored and Duplicate counters and the protection status report.
                    sessionFailed = true
                    diagCount(DeliveryCounter.Renewed)
                    store.saveSetting("caps_sent:" + contact.contactId, null)
                    // Forget that our capabilities and gallery key were sent to this contact.
                    this.gallery?.let { it.settings.saveSetting("gallery_sent:" + contact.contactId, null) }
                    record = note(now, contact.contactId,
                        "@${contact.username} secured this chat again on a new phone.")
                } catch (secondError: Exception) {
                    // The original decryption error is logged, not the renewal error.
                    diagFail(DeliveryCounter.DecryptFailed, error, now)
                    sessionFailed = true
                }
            } else {
                diagFail(DeliveryCounter.DecryptFailed, error, now)
                sessionFailed = true
            }
        } catch (error: IdentityProtocolException) {
            diagFail(DeliveryCounter.DecodeFailed, error, now)
            sessionFailed = true
        } catch (error: Exception) {
            // A non-crypto failure is counted separately from crypto failures.
            diagFail(DeliveryCounter.OtherFailed, error, now)
            sessionFailed = true
        }
        // Seal the message and its attachment before they are stored.
        val sealedRecord =
            record?.let { sealMessage(contact, spiritSealMessage(contact, it)) }
        val sealedAttachment =
            attachment?.let { sealAttachment(contact, spiritSealAttachment(contact, it)) }
        // A blocked contact or an absent record completes the envelope with a null record, so
        // nothing is stored.
        val completed = if (contact.blocked || sealedRecord == null) {
            store.completeEnvelope(envelope.envelopeId, null)
        } else if (sealedAttachment != null && mediaGrant != null) {
            val db = store.db
            db.beginTransaction()
            try {
                val inserted = store.insertMessage(sealedRecord)
                if (inserted) {
                    store.saveAttachment(sealedAttachment)
                    store.saveProtectedMedia(mediaGrant!!)
                }
                db.delete("inbox_envelope", "id = ?", arrayOf(envelope.envelopeId))
                db.setTransactionSuccessful()
                inserted
            } finally {
                db.endTransaction()
            }
        } else if (sealedAttachment != null) {
            val db = store.db
            db.beginTransaction()
            try {
                val inserted = store.insertMessage(sealedRecord)
                if (inserted) {
                    store.saveAttachment(sealedAttachment)
                }
                db.delete("inbox_envelope", "id = ?", arrayOf(envelope.envelopeId))
                db.setTransactionSuccessful()
                inserted
            } finally {
                db.endTransaction()
            }
        } else {
            // Without an attachment, completeEnvelope both stores the record and supplies the
            // completed flag.
            store.completeEnvelope(envelope.envelopeId, sealedRecord)
        }
        if (contact.blocked) {
            // Blocked: nothing is stored and no receipt is queued.
            diagCount(DeliveryCounter.Blocked)
        } else if (!sessionFailed) {
            when (record) {
                // A successful envelope that produced no record is counted as a control message.
                null -> diagCount(DeliveryCounter.Control)
                else -> when {
                    // completed is false when the insert was rejected, which is counted as a
                    // duplicate.
                    !completed -> diagCount(DeliveryCounter.Duplicate)
                    else -> {
                        diagCount(DeliveryCounter.Stored)
                        if (record.state != "NOTE") {
                            val periodId = record.periodId
                            // For example, a message with periodId "p2" arriving when livePeriods
                            // returns only "p1" is counted as LockedOnArrival; notes and messages
                            // without a period are never counted this way.
                            val live = livePeriods(now, contact.contactId)
                            if (periodId != null && periodId !in live) diagCount(DeliveryCounter.LockedOnArrival)
                        }
                        if (contact.locked) diagCount(DeliveryCounter.ChatLocked)
                    }
                }
            }
        }
        // Delivered receipts: only for incoming messages with a wire id from
        // contacts that are not blocked, and only when the setting allows it.
        if (!contact.blocked
            && record?.wireId != null
            && record.direction == MessageDirection.INCOMING
            && receiptSettingsNow().delivered
        ) {
            // Wire ids are grouped by contact id, and the LinkedHashMap keeps contacts in the
            // order they first queued a receipt.
            pendingDelivered.getOrPut(contact.contactId) { mutableListOf() }.add(record.wireId!!)
        }
        // Only for a newly stored message that carried protected media.
        if (!contact.blocked
            && !sessionFailed
            && completed
            && mediaGrant != null
            && record?.wireId != null
        ) protectionStatusOnReceipt(contact, record!!.wireId!!, mediaGrant!!)
    }

    /**
     * The stored identity is read inside work like the protected callbacks above.
     */
    suspend fun profile() = work { me() }

    // ---- part 13 ----
/*
 * Manages a messenger's encrypted message flow: it pulls ciphertext envelopes from a relay
 * mailbox, stores them and then acknowledges them, and it accepts envelopes that arrive live. It
 * renews missing encryption sessions and runs outbound contact introductions found through the
 * directory. It also tracks viewing and receipt status for protected media. Settings are read from
 * and written to the same store: receipt preferences, capability flags and the queue of pending
 * backup deletes. Failures are counted in diagDelta and held until they are reported.
 */
/**
 * Timestamps and ids come only from the injected clock and newId, so callers decide both.
 */


    /**
     * End a protected view and delete the downloaded copy of the removed
     * attachment, if there is one.
     */
    override suspend fun protectedViewEnded(container: String, key: String, thumbnail: Boolean, leftApp: Boolean) {
        // When work yields null, nothing was removed and no downloaded copy is deleted.
        val removed = work { endProtectedView(key, thumbnail, leftApp, container) } ?: return
        deleteDownloadedCopy(removed)
    }

    /**
     * Record that a protected item is being shown.
     */
    override suspend fun protectedVisible(container: String, key: String, millis: Long) {
        work { saveProtectedVisible(key, millis, container) }
    }

    /**
     * On receipt of a protected item, report its status to the sender when
     * delivery receipts allow it.
     */
    suspend fun protectionStatusOnReceipt(
        contact: ContactIdentity,
        messageId: String,
        media: ProtectedMediaRecord,
    ) {
        if (spiritStore == null) return
        val spirit = store
        // Continues only when the third colon-separated field of the spirit_own_caps setting is
        // exactly "1". A missing setting or a shorter value stops here.
        if (spirit.setting("spirit_own_caps")?.split(":")?.getOrNull(2) != "1") return
        val current = spirit.protectedMedia(media.messageId) ?: return
        // Not the sender's media, and only once.
        if (current.outgoing || !receiptSettingsNow().delivered) return
        if (current.statusSent || !contact.established || contact.blocked) return
        // The status time is saved before sending and statusFailed is cleared, so a send that
        // fails afterwards still leaves statusAt set.
        spirit.saveProtectedMedia(
            current.copy(
                statusSent = true,
                updatedAt = clock(),
            ),
        )
        try {
            sendControl(
                contact,
                ContactMessage.ProtectedMediaStatus(newId(), messageId),
            )
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so that the broader Exception catch below cannot
            // swallow it.
            throw e
        } catch (e: Exception) {
            // Best effort; a failed send is not retried here.
            return
        }
    }

    suspend fun pull(
        contactId: String,
        mailbox: InboundMailbox,
        nowEpochMillis: Long,
    ) {
        // A failed pull is recorded under PullFailed and nothing is stored or acknowledged.
        val incoming = try {
            relay.pull(mailbox)
        } catch (error: Exception) {
            diagFail(DeliveryCounter.PullFailed, error, nowEpochMillis)
            return
        }
        if (incoming.isEmpty()) return
        // The Pulled count adds up until it is reported. For example, pulls of 2 and then 3
        // envelopes leave 5.
        val pulled = diagDelta[DeliveryCounter.Pulled]
        diagDelta[DeliveryCounter.Pulled] = (pulled ?: 0L) + incoming.size

        // Every envelope is persisted before the relay is acknowledged, so nothing acknowledged
        // can be missing from the store.
        incoming.forEach { envelope ->
            store.storeIncoming(
                source = contactId,
                id = envelope.native_.id(),
                body = envelope.native_.body(),
                now = nowEpochMillis,
            )
        }
        // The ids are taken in the same order as the pulled envelopes. The same list is used both
        // for the relay acknowledgement and for the local marking.
        val acknowledged = incoming.map { it.native_.id() }
        try {
            relay.ack(mailbox, acknowledged)
        } catch (error: Exception) {
            // Already stored.
            return
        }
        try {
            // Local rows are marked as acknowledged only after the relay accepts the
            // acknowledgement. If either step fails, the stored envelopes stay in place but are
            // left unmarked.
            store.markAcked(acknowledged)
        } catch (error: Exception) {
            // Already stored.
            return
        }
    }

    /**
     * Queue a backup object for deletion.
     */
    fun queueBackupDelete(reference: String) {
        // The existing queue is read, the reference is appended, duplicates are dropped and the
        // result is joined with newlines. For example, a pending list of a and b plus a is saved
        // as "a\nb".
        val pending = pendingBackupDeletes()
        store.saveSetting(
            "backup_pending_deletes",
            (pending + reference).distinct().joinToString("\n"),
        )
    }

    /**
     * Resolve the `wireId` of a quoted message, refusing a target that has
     * already been deleted.
     */
    fun quotedWireId(contactId: String?, targetMessageId: String): String? {
        return store.messages(contactId ?: return null).firstOrNull { it.messageId == targetMessageId }
            ?.takeUnless { it.kind == MessageKind.DELETED }
            ?.wireId
    }

    /**
     * Delivered receipts default to on: any value other than "0", including an unset one, gives
     * true. Read receipts default to off: only "1" turns them on.
     */
    fun receiptSettingsNow(): ReceiptSettings {
        return ReceiptSettings(
            store.setting("receipts.delivered") != "0",
            store.setting("receipts.read") == "1",
        )
    }

    /**
     * Handle one envelope received live and report whether it was accepted.
     * On acceptance, pending upload deletes are flushed.
     */
    suspend fun receiveLive(
        contactId: String,
        envelope: ReceivedEnvelope,
    ): Boolean {
        // Pending upload deletes are flushed only after an envelope is accepted. A rejected
        // envelope leaves them queued.
        val accepted = work {
            receiveOne(envelope, contactId)
        }
        if (accepted) {
            flushUploadDeletes()
        }
        return accepted
    }

    /** Stores one live envelope, processes it at once and reports the change; false when it was seen before. */
    private suspend fun receiveOne(envelope: ReceivedEnvelope, contactId: String): Boolean {
        val now = clock()
        val id = envelope.native_.id()
        store.storeIncoming(contactId, id, envelope.native_.body(), now)
        val stored = store.pendingEnvelopes().firstOrNull { it.envelopeId == id } ?: return false
        process(stored, now)
        // The chat list and an open chat reload on the change, as after a sync round.
        changed()
        return true
    }

    /**
     * Renew the session of each contact whose session the engine cannot find.
     */
    suspend fun renewMissingSessions(nowEpochMillis: Long) {
        // A contact is skipped when it has no outbound mailbox, no fallback key or no fallback
        // signature, because renewal needs all three.
        store.contacts().forEach { contact ->
            val mailbox = outbound(contact) ?: return@forEach
            val fallbackKey = contact.fallbackKey ?: return@forEach
            val fallbackSignature = contact.fallbackSignature ?: return@forEach
            try {
                // If the engine finds a session, the contact is left alone. Only a CryptoFailure
                // leads to renewal.
                engine.existingSession(contact.contactId)
                return@forEach
            } catch (error: CryptoFailure) {
                // No usable session: renew it below.
            }
            try {
                exchange().renew(
                    contact.contactId,
                    contact.identityEd25519,
                    contact.identityCurve25519,
                    mailbox,
                    fallbackKey,
                    fallbackSignature,
                )
                // The note envelope is written only after renew returns. A contact whose renewal
                // fails gets no note.
                store.completeEnvelope(
                    newId(),
                    note(nowEpochMillis, contact.contactId, "Secured again on this phone."),
                )
            } catch (error: CancellationException) {
                // Cancellation stops the whole loop instead of being treated as a failure for one
                // contact.
                throw error
            } catch (error: Exception) {
                // Skip this contact; the others are still tried.
            }
        }
    }

    /**
     * Run the outbound introduction for a username found in the directory.
     */
    suspend fun requestContactFrom(entry: DirectoryEntry, verified: Boolean) {
        // me() is called outside the try, so a failure there is not wrapped as a network message.
        val myAccount = me()
        try {
            // Only an account that is not discoverable sends an invite.
            val invite = if (myAccount.discoverable) null
            else directory.createInvite(myAccount.username, 7)
            val contact = exchange().requestContact(entry, invite)
            // The fingerprint is derived from the directory entry's two public keys and stored
            // with the new contact row.
            val fingerprint = engine.contactIdentity(entry.ed25519, entry.curve25519).fingerprint
            // Replace any earlier contact row for this username.
            store.contactByUsername(entry.username)?.let { store.deleteContact(it.contactId) }
            // The peer id and the read and admin tokens are taken from the inbound mailbox
            // returned by the exchange.
            store.saveContact(
                ContactIdentity(
                    contactId = contact.localId,
                    username = entry.username,
                    identityEd25519 = entry.ed25519,
                    identityCurve25519 = entry.curve25519,
                    fingerprint = fingerprint,
                    verification = if (verified) VerificationState.VERIFIED else VerificationState.UNVERIFIED,
                    inboundMailboxId = contact.inbound.id.value,
                    inboundRead = contact.inbound.read.token,
                    inboundAdmin = contact.inbound.admin.token,
                    outboundMailboxId = null,
                    outboundWrite = null,
                ),
            )
            // The backup is marked out of date once the contact row has changed.
            backupOutOfDate()
            // The outgoing request starts in AWAITING_REPLY and is linked to the new local contact
            // id.
            store.saveRequest(
                ContactRequestRecord(
                    requestId = newId(),
                    direction = RequestDirection.OUTGOING,
                    username = entry.username,
                    state = RequestState.AWAITING_REPLY,
                    sessionId = contact.localId,
                    createdAt = clock(),
                    ed25519 = entry.ed25519,
                    curve25519 = entry.curve25519,
                ),
            )
            changed()
        } catch (error: UserFacingException) {
            // A UserFacingException passes through unchanged. Any other failure is wrapped so that
            // callers only ever see UserFacingException.
            throw error
        } catch (error: Exception) {
            throw UserFacingException(networkMessage(error), null)
        }
    }


    // ---- part 14 ----
/*
 * Builds and hands off outgoing messages, seals attachment and message fields for locked contacts,
 * moves gallery and spirit-mode items into the vault, retries deferred contact verification, sends
 * batched delivered receipts, and gates protected media. Sending encrypts first and submits
 * second. Control messages are also queued in the store and tracked in inFlight before submission.
 * The pendingDelivered map collects message ids per contact until sendDeliveredReceipts drains it.
 */
/**
 * The application's face: sending, sealing, receipts and protected media.
 */



    // ── sending ──────────────────────────────────────────────────────────

    /** Send one message: encrypt it, then hand it to the service. */
    suspend fun send(contactId: String, text: String, replyTo: String) {
        // Checked before anything is touched.
        SendGate.check()

        // The envelope is built in its own step, so if encryption throws, submission never runs.
        val envelope = work { sendEnvelope(contactId, text, replyTo) }
        work { submit(contactId, envelope) }
    }

    /** Encrypts a control message, queues it and hands it to the service. */
    internal suspend fun sendControl(contact: ContactIdentity, message: ContactMessage) {
        // The payload is encoded once and used for both the encryption and the queued outbox
        // entry.
        val payload = message.encode()
        val envelope = encryptPayload(contact, payload)
        // The entry is stored as ENCRYPTED before submission, so it already exists in the outbox
        // if submit fails.
        store.enqueueControl(
            OutboxEntry(
                envelope.id,
                "",
                contact.contactId,
                envelope.body,
                OutgoingState.ENCRYPTED,
                clock(),
                payload,
            ),
        )
        inFlight[envelope.id] = envelope
        // The quiet flag comes from the message itself, so receipts and other quiet control
        // messages are submitted the same way.
        submit(contact.contactId, envelope, QuietMessages.isQuiet(message))
    }

    // ── sealing ──────────────────────────────────────────────────────────

    /** Seals the attachment's fields under the chat lock key when the contact is locked. */
    fun sealAttachment(identity: ContactIdentity, record: AttachmentRecord): AttachmentRecord {
        // Unlocked contacts and already-sealed records pass through unchanged, so a record is
        // never sealed twice.
        if (!identity.locked || record.sealed != null) return record
        // Without a chat lock or its public key, the record is returned unsealed.
        val publicKey = chatLock?.publicKey() ?: return record
        // Seven fields are joined by newlines. The name is base64-encoded so a newline in it
        // cannot shift the later fields. A null name or thumbnail becomes an empty string. For
        // example, width 640, height 480 and duration 0 appear as "640\n480\n0".
        val fields = listOf(
            record.key,
            record.name?.let { b64(it.toByteArray(Charsets.UTF_8)) } ?: "",
            record.mime,
            record.width.toString(),
            record.height.toString(),
            record.durationMs.toString(),
            record.thumbnail ?: "",
        ).joinToString("\n")
        // The associated data from lockAad ties the sealed bytes to this identity and record.
        val aad = lockAad(identity, record)
        // All readable fields are blanked or zeroed, so only the sealed blob carries them; the
        // "attachment" label differs from the "message" label used for text.
        return record.copy(
            key = "",
            name = null,
            mime = "",
            width = 0,
            height = 0,
            durationMs = 0L,
            thumbnail = null,
            sealed = b64(seal(publicKey, "attachment", aad, fields.toByteArray(Charsets.UTF_8))),
        )
    }

    /** Seals the message text under the chat lock key when the contact is locked. Notes stay as they are. */
    fun sealMessage(identity: ContactIdentity, record: MessageRecord): MessageRecord {
        if (identity.locked) {
            val text = record.text
            // Empty text and records in the NOTE state stay plain even for locked contacts.
            if (record.sealed == null && text.isNotEmpty() && record.state != "NOTE") {
                // A missing public key leaves the text readable rather than failing.
                val publicKey = chatLock?.publicKey()
                if (publicKey != null) {
                    val aad = lockAad(identity, record)
                    return record.copy(
                        text = "",
                        sealed = b64(seal(publicKey, "message", aad, text.toByteArray(Charsets.UTF_8))),
                    )
                }
            }
        }
        return record
    }

    /**
     * Moves gallery and spirit-mode items into the vault and returns the combined count.
     * A failing step counts as zero.
     */
    fun runVaultMigration(): Int {
        // The gallery step runs first; a null gallery or a thrown error counts as 0.
        val fromGallery = runCatching { gallery?.migrateToVault() ?: 0 }.getOrDefault(0)
        // The spirit step needs a store, access and a vault key; if any is missing, only the
        // gallery count is returned.
        val spiritStore = spiritStore ?: return fromGallery
        val access = spiritAccess ?: return fromGallery
        val key = access.vaultPublicKey() ?: return fromGallery
        val fromSpirit = runCatching { spiritStore.let { db -> access.migrateToVault(db, key) } }.getOrDefault(0)
        // For example, 3 from the gallery and a failed spirit step give 0 + 3 = 3.
        return fromSpirit + fromGallery
    }

    // ── receiving ────────────────────────────────────────────────────────

    /** Retries verification of a contact request that was deferred. */
    suspend fun retryDeferred(record: ContactRequestRecord) {
        val request = exchange()
        val incoming = try {
            val session = engine.existingSession(record.sessionId)
            // A missing claimed key, reply mailbox id or reply write value returns early and
            // leaves the record unchanged; the username is normalised first.
            Dispatcher(
                record.sessionId,
                record.claimedKey ?: return,
                ContactMessage.Request(
                    Usernames.normalise(record.username),
                    IntroMailbox(record.replyMailboxId ?: return, record.replyWrite ?: return),
                    record.directoryInvite,
                ),
                session,
            )
        } catch (e: Exception) {
            // If the session cannot be loaded or the request cannot be built, the record stays as
            // it was.
            return
        }
        try {
            request.verify(incoming).let { verified ->
                if (isBlocked(verified.ed25519, record.username)) {
                    store.deleteRequest(record.requestId)
                } else {
                    // Keep the keys the peer proved during verification.
                    store.saveRequest(record.copy(
                        state = RequestState.VERIFIED,
                        ed25519 = verified.ed25519, curve25519 = verified.curve25519,
                    ))
                }
            }
        } catch (e: ContactRejectedException) {
            // The rejection reason is stored by name so the record explains why it failed.
            store.saveRequest(record.copy(state = RequestState.REJECTED, reason = e.reason.name))
        } catch (e: VerificationDeferredException) {
            // Leave it deferred.
        }
    }

    // ── receipts ─────────────────────────────────────────────────────────

    /**
     * Send what is owed, each batch as its own control message so one bad
     * batch cannot take the rest with it.
     */
    suspend fun sendDeliveredReceipts() {
        if (pendingDelivered.isEmpty()) return
        // The map is copied and cleared before any checks, so these ids are dropped even when
        // receipts are off or sending fails.
        val taken = pendingDelivered.toMap()
        pendingDelivered.clear()
        if (!receiptSettingsNow().delivered) return
        for ((contactId, ids) in taken) {
            val contact = store.contact(contactId) ?: continue
            // Receipts go only to established, unblocked contacts; others are skipped silently.
            if (!contact.established || contact.blocked) continue
            // For example, 250 ids are sent as batches of 100, 100 and 50.
            for (batch in ids.chunked(100)) {
                try {
                    sendControl(contact, ContactMessage.Receipt(ReceiptKind.Delivered, batch))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the loop stops when the coroutine is cancelled,
                    // unlike other errors, which skip only one batch.
                    throw e
                } catch (e: Exception) {
                    // Skip this batch; the rest still go.
                }
            }
        }
    }

    // ── protected media ──────────────────────────────────────────────────

    /** Decrypt a protected attachment for saving. */
    override suspend fun saveProtected(contactId: String, attachmentId: String) =
        work { recordSave(contactId, attachmentId) }.let { decryptAttachment(contactId, attachmentId) }

    /** Send a photo or video as protected media. */
    override suspend fun sendProtectedMedia(contactId: String, draft: AttachmentDraft, policy: ProtectedMediaPolicy) {
        // Only version 2 policies are accepted; anything else raises a user-facing error.
        if (policy.version != 2) userError("This protected media needs the newer rules.")
        if (draft.type != AttachmentType.Photo && draft.type != AttachmentType.Video) {
            userError("Only photos and videos can be sent protected.")
        }
        // The draft is dismissed before preparation and sending begin.
        work { requireProtectedMediaSupport(contactId) }
        prepareAndSend(contactId, draft, null, policy)
    }

    // ---- part 15 ----
/*
 * Sends protected photos and pushes per-contact state (capabilities, the fallback key and the
 * gallery) to established contacts. Each share loop keeps a per-contact marker in settings or on
 * the contact record, so an item is sent again only after it changes. Cancellation is always
 * rethrown, while other failures are swallowed so one contact's error does not stop the rest. The
 * marker is written only after a send succeeds, which means a failed send is retried on the next
 * call.
 */

    suspend fun sendProtectedPhoto(
        contactId: String,
        draft: AttachmentDraft,
        identityPolicy: ProtectedMediaPolicy,
    ) {
        if (draft.type != AttachmentType.Photo) {
            throw UserFacingException("Only photos can be sent protected for now.", null)
        }
        // The returned record is discarded. The call exists only to throw UserFacingException for
        // a missing, blocked or not yet accepted contact before anything is prepared.
        work {
            sendableContact(contactId)
        }
        prepareAndSend(
            contactId,
            draft,
            null,
            identityPolicy,
        )
    }

    internal fun sendableContact(contactId: String): ContactIdentity {
        // Blocked contacts are treated as missing and get the same message.
        val record = store.contact(contactId)?.takeIf { !it.blocked }
            ?: throw UserFacingException("This contact no longer exists.", null)
        if (!record.established) {
            throw UserFacingException("You can send messages once @${record.username} accepts.", null)
        }
        return record
    }

    suspend fun setAllPrivateChats(enabled: Boolean) {
        work {
            store.saveSetting("private_chats", if (enabled) "1" else "0")
        }
    }

    suspend fun shareCapabilities() {
        val identityStore = spiritStore
        // The flags are stored colon-separated. For example, "1:0" gives private true and schedule
        // false. A missing setting gives an empty list, so both flags are false.
        val capabilities = store.setting("spirit_own_caps")?.split(":").orEmpty()
        val private = capabilities.getOrNull(0) == "1"
        val schedule = capabilities.getOrNull(1) == "1"
        val version = if (identityStore != null) 3 else 2
        // With the identity store, the marker carries the flags, for example "3:1:0", so changing
        // either flag makes every contact receive the capabilities again. Without it, the marker
        // is just "2".
        val current = if (identityStore != null) "3:${if (private) 1 else 0}:${if (schedule) 1 else 0}" else version.toString()
        for (identity in store.contacts()) {
            if (!identity.established || identity.blocked) continue
            val key = "caps_sent:${identity.contactId}"
            val sent = store.setting(key)
            if (sent == current) continue
            // Without the identity store, contacts already sent version 2 or later are skipped.
            if (identityStore == null && (sent?.toIntOrNull() ?: 0) >= 2) continue
            try {
                sendControl(identity, ContactMessage.Capabilities(version, private, schedule))
                // If the send throws, this line is never reached, so that contact is retried on
                // the next call.
                store.saveSetting(key, current)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    // Sends our fallback key to every established contact that has not received it yet.
    suspend fun shareFallbackKeys() {
        val record = me()
        // Nothing is sent unless both the key and its signature exist.
        val fallback = record.ownFallbackKey ?: return
        val signature = record.ownFallbackSignature ?: return
        for (identity in store.contacts()) {
            if (identity.sentOwnFallback || !identity.established) continue
            try {
                sendControl(identity, ContactMessage.Keys(fallback, signature))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                continue
            }
            // This save is in a separate try. If it fails after a successful send, sentOwnFallback
            // stays false and the key is sent again on the next call.
            try {
                store.saveContact(identity.copy(sentOwnFallback = true))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    // Sends the current gallery to contacts that have not received this version yet.
    suspend fun shareGallery() {
        val controller = gallery ?: return
        // A failure while preparing aborts the whole share and leaves every gallery_sent marker
        // unchanged.
        try { controller.beforeShare() } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        for (identity in store.contacts()) {
            if (!identity.established || identity.blocked) continue
            val id = identity.contactId
            // The version is read for each contact. If it is missing or not numeric, every contact
            // is skipped.
            val version = controller.settings.setting("gallery_version")?.toLongOrNull() ?: continue
            val sent = controller.settings.setting("gallery_sent:$id")?.toLongOrNull()
            // For example, sent 4 with version 5 sends again, while sent 5 is skipped. A contact
            // with no marker always receives the gallery.
            if (sent != null && sent >= version) continue
            val hidden = controller.store.galleryMarks(id, "withheld")
            val owned = controller.ownEntries().map { it.first }
            // The cover and any entries withheld from this contact are left out, and the rest are
            // ordered by position. The cover travels separately and is not filtered by the
            // withheld marks.
            val entries = owned
                .filter { !it.cover && it.entry.id !in hidden }
                .sortedBy { it.position }
                .map { it.entry }
            val cover = owned.firstOrNull { it.cover }?.entry
            // A shop card is attached only when gallery_show_shop is "1" and the card splits on
            // '|' into exactly two parts. For example, "a|b" gives GalleryShop("a", "b").
            // Otherwise shop is null.
            val shop = controller.settings.setting("gallery_show_shop")
                ?.takeIf { it == "1" }
                ?.let { controller.settings.setting("gallery_shop_card")?.split('|')?.takeIf { it.size == 2 }?.runCatching { GalleryShop(this[0], this[1]) }?.getOrNull() }
            val share = GalleryShare(
                version,
                controller.settings.setting("gallery_name"),
                controller.settings.setting("gallery_bio"),
                cover,
                shop,
                entries,
            )
            val message = ContactMessage.Gallery(share)
            try { sendControl(identity, message) } catch (error: CancellationException) { throw error } catch (_: Exception) { continue }
            try { controller.settings.saveSetting("gallery_sent:$id", share.version.toString()) } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        }
    }


    // ---- part 16 ----
/*
 * Manages per-contact side effects of a messenger account: sending the user's profile photo to
 * contacts, clearing session state on sign-out, and running Spirit Mode, in which each contact
 * pair agrees on a shared state through control messages and, while protected, seals outgoing text
 * and attachment metadata. Incoming control messages go through spiritReceived, which loads the
 * stored record, resolves it through OrderRules, builds a new record with optional replies and a
 * notice, and passes them to applySpirit. Sealing uses the contact's stored chat public key, while
 * opening uses the secret cached in spiritSecrets under the contact id. Opening therefore works
 * only after a secret is placed there and stops once spiritSessionClosed wipes it. Both paths
 * share the "sm1:" prefix, the "spirit-mode-v1" label and an AAD from spiritAad.
 */
/**
 * spiritStore and spiritAccess are nullable, and every Spirit Mode method returns its input
 * unchanged or does nothing when either one it needs is null.
 */

    /**
     * Keyed by contactId, this holds the secret that spiritOpenAttachment uses to open that
     * contact's sealed attachments. The arrays are zeroed before removal in spiritSessionClosed,
     * so nothing else should keep references to them.
     */
    val spiritSecrets: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()

    suspend fun shareProfilePhoto() {
        val version = store.profilePhotoVersion("@me")
        // A version of 0 means no photo has been set, so nothing is sent.
        if (version == 0L) { return }
        val photo = store.profilePhoto("@me")
        for (contact in store.contacts()) {
            if (!contact.established || contact.blocked) { continue }
            val key = "photo_sent:${contact.contactId}"
            // A per-contact setting records the last version sent, and a missing or unparseable
            // value counts as 0. For example, if a contact has "3" stored and the current version
            // is 4, the photo is sent. If both are 4, the contact is skipped.
            val sent = store.setting(key)?.toLongOrNull() ?: 0L
            if (sent >= version) { continue }
            try {
                // The marker is saved only after sendControl returns, so a send that throws leaves
                // the old value in place and the same contact is tried again on the next call.
                sendControl(contact, ContactMessage.ProfilePhoto(version, photo?.jpeg))
                store.saveSetting(key, version.toString())
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the calling coroutine still stops, while any other
                // failure only skips that contact and the loop moves on to the next one.
                throw error
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Ends this account on this phone: the backup is brought up to date (a failed upload removes
     * nothing), then the spirit secrets are dropped and every local key and record destroyed.
     */
    suspend fun signOut() {
        work {
            store.backupKeys()?.let { keys -> cipherFrom(keys).use { cipher -> uploadBackup(cipher) } }
            closed = true
            spiritSessionClosed()
            destroyLocalKeys()
        }
    }

    fun spiritOpenAttachment(identity: ContactIdentity, attachment: AttachmentRecord): AttachmentRecord {
        val sealed = attachment.sealed
        // Only values carrying the "sm1:" prefix written by spiritSealAttachment are opened, and
        // anything else is returned unchanged.
        if (sealed == null || !sealed.startsWith("sm1:")) { return attachment }
        val access = spiritAccess ?: return attachment
        val secret = spiritSecrets[identity.contactId] ?: return attachment
        return try {
            val aad = spiritAad(identity, attachment)
            // The AAD is rebuilt from the same identity and attachment, so opening only succeeds
            // when it matches the one used at sealing.
            val sealedBytes = Base64.getDecoder().decode(sealed.removePrefix("sm1:"))
            val plain = open(secret, "spirit-mode-v1", aad, sealedBytes)
            val fields = String(plain, Charsets.UTF_8).split("\n")
            // The payload must have exactly the seven fields that spiritSealAttachment joins with
            // newlines, in the same order: key, Base64 name, mime, width, height, durationMs and
            // thumbnail. An empty name or thumbnail field becomes null.
            if (fields.size != 7) { return attachment }
            attachment.copy(
                key = fields[0],
                name = fields[1].takeIf { it.isNotEmpty() }?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_8) },
                mime = fields[2],
                width = fields[3].toInt(),
                height = fields[4].toInt(),
                durationMs = fields[5].toLong(),
                thumbnail = fields[6].takeIf { it.isNotEmpty() },
                sealed = null,
            )
        } catch (e: Exception) {
            // A failure in decoding, decryption or number parsing returns the still-sealed
            // attachment instead of throwing.
            attachment
        }
    }

    /** Applies a Spirit Mode control message from a contact to the pair's stored state. */
    suspend fun spiritReceived(identity: ContactIdentity, control: ContactMessage.SpiritMode, observedAt: Long) {
        // Without a Spirit Mode store, or for a contact that is not established, the message is
        // ignored.
        if (spiritStore == null || !identity.established) { return }
        var record = spiritRecord(identity.contactId)
        val sessionEpoch = myEpoch()
        // A message is stale only when an epoch has already been seen from this contact
        // (theirEpoch > 0) and the incoming epoch is lower. With theirEpoch 0, nothing is ever
        // stale.
        val staleRequest = record.theirEpoch > 0 && control.epoch < record.theirEpoch
        val event = control.event
        var orders: OrderPlan<SpiritModeRecord, SpiritMode>? = null
        // Stale messages are dropped, except REQUEST and RESET, which still get through.
        if (staleRequest && event !== SpiritModeEvent.REQUEST && event !== SpiritModeEvent.RESET) {
            return
        }
        // All of the values read below come from the record after OrderRules.effective, not from
        // the raw stored one.
        record = OrderRules.effective(record, observedAt, privacyPolicy)
        val requestID = record.requestId
        val theirEpoch = record.theirEpoch
        val requestExpires = record.requestOn
        val requestFromMe = record.requestMine
        val previousState = record.state
        // For a stale message the contact's epoch moves back to the incoming value, and otherwise
        // it only grows. For example, with theirEpoch 5, a stale epoch 3 gives 3, while a fresh
        // epoch 7 gives 7.
        val epoch = if (staleRequest) control.epoch else maxOf(theirEpoch, control.epoch)
        // This is the epoch put on our replies and is never below 1. With myEpoch 0 and a session
        // epoch of 0, it is 1.
        val ownEpoch = maxOf(record.myEpoch, sessionEpoch).coerceAtLeast(1)
        val protection = OrderRules.open(record, observedAt, privacyPolicy)
        when (control.event) {
            // Here requestExpires holds record.requestOn. If we already have an open "on" request
            // of our own, an incoming one completes it: the pair becomes ACTIVE and an ACCEPT goes
            // back with our epoch.
            SpiritModeEvent.REQUEST -> if (protection && requestFromMe && requestExpires) {
                record = OrderRules.settled(record, SpiritModeState.ACTIVE, observedAt)
                    .copy(theirEpoch = epoch, activatedDay = Math.floorDiv(observedAt, 86_400_000L))
                orders = OrderPlan(record, listOf(ContactMessage.SpiritMode(SpiritModeEvent.ACCEPT, control.id, ownEpoch)), "Spirit Mode is on.")
            } else if (protection && !requestFromMe && requestExpires) {
                // A repeat of the contact's pending request only refreshes the epoch, while a new
                // request id replaces the pending request.
                record = if (requestID == control.id) {
                    record.copy(theirEpoch = epoch)
                } else {
                    record.copy(requestedAt = observedAt, requestId = control.id, theirEpoch = epoch, updatedAt = observedAt)
                }
                orders = OrderPlan(record)
            } else if (previousState == SpiritModeState.OFF) {
                record = record.copy(state = SpiritModeState.REQUESTED, requestOn = true, requestedAt = observedAt, requestId = control.id, requestMine = false, theirEpoch = epoch, updatedAt = observedAt)
                orders = OrderPlan(record)
            } else {
                record = record.copy(state = SpiritModeState.PAUSED, requestOn = true, requestedAt = observedAt, requestId = control.id, requestMine = false, theirEpoch = epoch, updatedAt = observedAt)
                orders = OrderPlan(record, notice = "Spirit Mode is paused. @{name} asked to turn it on again.")
            }
            SpiritModeEvent.ACCEPT -> {
                // An ACCEPT is applied only if OrderRules.answersMine confirms it answers our own
                // "on" request. Otherwise it is ignored.
                if (!OrderRules.answersMine(record, control, observedAt, privacyPolicy, true)) { return }
                record = OrderRules.settled(record, SpiritModeState.ACTIVE, observedAt).copy(theirEpoch = epoch, activatedDay = Math.floorDiv(observedAt, 86_400_000L))
                orders = OrderPlan(record, listOf(ContactMessage.SpiritMode(SpiritModeEvent.ACTIVE, control.id, ownEpoch)), "Spirit Mode is on.")
            }
            SpiritModeEvent.DECLINE, SpiritModeEvent.REJECT,
            SpiritModeEvent.DISABLE_DECLINE, SpiritModeEvent.DISABLE_REJECT -> {
                // A declined "on" request leaves the pair off; a declined "off" request restores the previous state.
                if (!OrderRules.answersMine(record, control, observedAt, privacyPolicy, control.event == SpiritModeEvent.DECLINE || control.event == SpiritModeEvent.REJECT)) { return }
                // After a DISABLE_DECLINE, a PAUSED pair stays paused and any other state returns
                // to ACTIVE.
                val restoredState = if (control.event == SpiritModeEvent.DECLINE || control.event == SpiritModeEvent.REJECT) SpiritModeState.OFF else if (previousState != SpiritModeState.PAUSED) SpiritModeState.ACTIVE else previousState
                record = OrderRules.settled(record, restoredState, observedAt).copy(declinedAt = observedAt, theirEpoch = epoch)
                orders = OrderPlan(record, notice = "Spirit Mode request declined.")
            }
            SpiritModeEvent.DISABLE_REQUEST -> when {
                // The contact's "off" request crosses our own open "off" request, so the pair
                // turns OFF and a DISABLE_ACCEPT is sent back.
                protection && requestFromMe && !requestExpires -> {
                    record = OrderRules.settled(record, SpiritModeState.OFF, observedAt)
                        .copy(theirEpoch = epoch)
                    orders = OrderPlan(record, listOf(ContactMessage.SpiritMode(SpiritModeEvent.DISABLE_ACCEPT, control.id, ownEpoch)), "Spirit Mode is off.")
                }
                protection && !requestFromMe && !requestExpires -> if (requestID == control.id) {
                    record = record.copy(theirEpoch = epoch)
                    orders = OrderPlan(record)
                } else {
                    record = record.copy(requestedAt = observedAt, requestId = control.id, theirEpoch = epoch, updatedAt = observedAt)
                    orders = OrderPlan(record)
                }
                else -> if (previousState == SpiritModeState.OFF || previousState == SpiritModeState.REQUESTED) {
                    // If the pair is OFF or REQUESTED there is nothing to turn off. The stored
                    // record only gets the new epoch, and a DISABLE_ACCEPT is sent with no notice.
                    orders = OrderPlan(record.copy(theirEpoch = epoch), listOf(ContactMessage.SpiritMode(SpiritModeEvent.DISABLE_ACCEPT, control.id, ownEpoch)))
                } else {
                    record = record.copy(
                        state = if (previousState == SpiritModeState.ACTIVE || previousState == SpiritModeState.DISABLE_REQUESTED) SpiritModeState.DISABLE_REQUESTED else previousState,
                        requestOn = false,
                        requestedAt = observedAt,
                        requestId = control.id,
                        requestMine = false, theirEpoch = epoch, updatedAt = observedAt,
                    )
                    orders = OrderPlan(record)
                }
            }
            SpiritModeEvent.DISABLE_ACCEPT -> {
                if (!OrderRules.answersMine(record, control, observedAt, privacyPolicy, false)) { return }
                record = OrderRules.settled(record, SpiritModeState.OFF, observedAt).copy(theirEpoch = epoch)
                orders = OrderPlan(record, notice = "Spirit Mode is off.")
            }
            // A CANCEL is applied only when it withdraws the contact's own pending request with a
            // matching id.
            SpiritModeEvent.CANCEL -> if (protection && !requestFromMe && requestID == control.id) {
                // PAUSED stays PAUSED. Otherwise a withdrawn "on" request (requestExpires true)
                // leaves the pair OFF, and a withdrawn "off" request leaves it ACTIVE.
                val stateAfterCancel = if (previousState == SpiritModeState.PAUSED) previousState else if (requestExpires) SpiritModeState.OFF else SpiritModeState.ACTIVE
                record = OrderRules.settled(record, stateAfterCancel, observedAt)
                    .copy(theirEpoch = epoch)
                orders = OrderPlan(record, notice = "Spirit Mode request withdrawn.")
            }
            // ACTIVE only records a changed epoch while the pair is on or waiting to turn off, so
            // repeats with the same epoch save nothing.
            SpiritModeEvent.ACTIVE -> if ((previousState == SpiritModeState.ACTIVE || previousState == SpiritModeState.DISABLE_REQUESTED) && epoch != theirEpoch) {
                record = record.copy(theirEpoch = epoch, updatedAt = observedAt)
                orders = OrderPlan(record)
            }
            // A RESET carrying the epoch already stored for the contact is treated as a duplicate
            // and ignored.
            SpiritModeEvent.RESET -> if (control.epoch == theirEpoch) {
                return
            } else if (!OrderRules.protects(record, observedAt, privacyPolicy)) {
                record = record.copy(theirEpoch = epoch, updatedAt = observedAt)
                orders = OrderPlan(record)
            } else {
                record = record.copy(state = SpiritModeState.PAUSED, requestOn = true, requestedAt = observedAt, requestId = control.id, requestMine = false, theirEpoch = epoch, updatedAt = observedAt)
                orders = OrderPlan(record, notice = "Spirit Mode is paused. @{name} asked to turn it on again.")
            }
        }
        // Branches that leave orders null, such as a CANCEL with an id that does not match,
        // neither save nor send anything.
        orders?.let { applySpirit(identity, it, observedAt) }
    }

    /**
     * A fresh record for the contact id is returned when there is no store or nothing has been
     * saved for that contact.
     */
    fun spiritRecord(contactId: String): SpiritModeRecord =
        spiritStore?.spiritMode(contactId) ?: SpiritModeRecord(contactId = contactId)
    suspend fun spiritRecovered(floorMilliseconds: Int) {
        work {
            spiritRecoveredSweep(floorMilliseconds)
        }
    }
    fun spiritSealAttachment(identity: ContactIdentity, attachment: AttachmentRecord): AttachmentRecord {
        val store = spiritStore ?: return attachment
        val access = spiritAccess ?: return attachment
        // Attachments that are already sealed, protected photos, attachments still uploading, and
        // pairs that OrderRules says are not protected at this moment all go out unchanged.
        if (attachment.sealed != null
            || attachment.kind == MessageKind.PROTECTED_PHOTO
            || attachment.state === AttachmentState.UPLOADING
            || !OrderRules.protects(store.spiritMode(identity.contactId), clock(), privacyPolicy)
        ) {
            return attachment
        }
        val dialog = store.spiritChatKey(identity.contactId) ?: return attachment
        // The name is Base64-encoded so that a newline in it cannot split the payload into extra
        // fields when spiritOpenAttachment reads it back.
        val real = listOf(
            attachment.key,
            attachment.name?.let { b64(it.toByteArray(Charsets.UTF_8)) } ?: "",
            attachment.mime, attachment.width.toString(), attachment.height.toString(),
            attachment.durationMs.toString(), attachment.thumbnail ?: "",
        ).joinToString("\n")
        // All visible metadata is blanked, so the sealed payload becomes the only place those
        // values are kept.
        return attachment.copy(
            key = "", name = null, mime = "", thumbnail = null, width = 0,
            height = 0, durationMs = 0,
            sealed = "sm1:" + b64(seal(dialog.publicKey, "spirit-mode-v1", spiritAad(identity, attachment), real.toByteArray(Charsets.UTF_8))),
        )
    }

    fun spiritSealMessage(identity: ContactIdentity, message: MessageRecord): MessageRecord {
        val store = spiritStore ?: return message
        val access = spiritAccess ?: return message
        // Empty text, records with state "NOTE", already sealed messages and unprotected pairs are
        // left as they are.
        if (message.sealed != null || message.text.isEmpty() || message.state == "NOTE"
            || !OrderRules.protects(store.spiritMode(identity.contactId), clock(), privacyPolicy)
        ) {
            return message
        }
        val dialog = store.spiritChatKey(identity.contactId) ?: return message
        return message.copy(
            text = "",
            sealed = "sm1:" + b64(seal(dialog.publicKey, "spirit-mode-v1", spiritAad(identity, message), message.text.toByteArray(Charsets.UTF_8))),
        )
    }

    fun spiritSessionClosed() {
        // Each secret is zeroed in place before the map is cleared, so the key bytes no longer
        // hold their values afterwards.
        spiritSecrets.values.forEach { it.fill(0) }
        spiritSecrets.clear()
        changed()
    }

    /** Gives the backup that is on a new password: uploaded under it first, then the old copy retired. */
    suspend fun startNewBackup(passphrase: CharArray) {
        work { StartNewBackupSuspend(this, passphrase)() }
    }

    // ---- part 17 ----
/*
 * Sends encrypted envelopes to a stored contact through the relay, resumes interrupted attachment
 * uploads, and keeps the wallet backup in sync. Outgoing message state moves from SUBMITTED to
 * ACCEPTED_BY_RELAY in the store, and changed() runs around each send. inFlight and the two backup
 * timestamps are mutable state shared across calls.
 */



    internal suspend fun submit(
        endpoint: String,
        envelope: EncryptedEnvelope,
        duplex: Boolean = false,
        treasury: Boolean = false,
    ) {
        // An unknown contact or missing outbound route returns before any state change, leaving
        // the message untouched.
        val contact = store.contact(endpoint) ?: return
        val outbound = outbound(contact) ?: return
        store.updateOutgoing(envelope.id, OutgoingState.SUBMITTED)
        changed()
        // A failed send leaves the message marked as submitted.
        try {
            relay.send(outbound, envelope, duplex, treasury)
            try {
                store.updateOutgoing(envelope.id, OutgoingState.ACCEPTED_BY_RELAY)
                inFlight.remove(envelope.id)
            } catch (ours: Exception) {
            }
        } catch (ours: Exception) {
        }
        changed()
    }

    /** Deletes pending backups and uploads a fresh one when due, at most once per retry interval. */
    suspend fun syncBackup(now: Long) {
        if (now - lastBackupDeleteAttempt >= BACKUP_RETRY_MILLIS) deletePendingBackups()
        val keys = store.backupKeys() ?: return
        // With lastBackupAttempt 100_000 and now 120_000, the gap of 20_000 is below 30_000, so no
        // upload happens.
        if (!store.backupDirty() || now - lastBackupAttempt < BACKUP_RETRY_MILLIS) return
        // A missing or non-numeric setting counts as 0, which means no cooling period.
        val cooling = store.setting("wallet_backup_not_before")?.toLongOrNull() ?: 0L
        if (now < cooling) return
        // Recorded before the upload, so a failed attempt still waits a full interval before the
        // next one.
        lastBackupAttempt = now
        try {
            cipherFrom(keys).use { cipher -> uploadBackup(cipher) }
        } catch (ours: Exception) {
            if (ours is CancellationException) throw ours
        }
    }

    /**
     * Finishes an interrupted attachment upload and records its result.
     * Returns false when there is no attachment service or the upload fails.
     */
    suspend fun uploadAndSend(swarmId: String): Boolean {
        val service = attachmentService ?: return false
        // A missing attachment or one not in UPLOADING with a token counts as nothing to do, so
        // the result is true.
        val attachment = work { store.attachment(swarmId) } ?: return true
        if (attachment.state != AttachmentState.UPLOADING || attachment.uploadToken == null) return true
        val uploadedId = try {
            withContext(io) { uploadBlob(service, attachment) }
        } catch (ours: Exception) {
            if (ours is CancellationException) throw ours
            return false
        }
        return work { shareStoredAttachment(swarmId, uploadedId) }
    }


    // ---- part 18 ----
/*
 * Runs suspend work on a caller-supplied dispatcher and builds the AEAD additional data that binds
 * an attachment to a contact, in a domain-prefixed form and a bare form.
 */
    // Runs the block on the io dispatcher; a read that finds the store closed (the graph was
    // locked) ends as a StoreClosedException, a cancellation, so a screen's reload just stops.
    internal suspend fun <T> work(
        block: suspend () -> T
    ): T =
        withContext(io, guardStoreClosed(block) { store.db.isOpen })


    // ---- what the view models call ----

    /**
     * The chat list: one row per contact that isn't blocked, newest chat first. The last text of a
     * locked or sealed chat is left out, and unread counts the incoming rows not yet displayed.
     */
    suspend fun chats(): List<ChatSummary> = work {
        val latest = store.latestMessages()
        val now = clock()
        store.contacts().filter { !it.blocked }.map { contact ->
            val last = latest[contact.contactId]
            val hidden = contact.locked || last?.sealed != null
            val spirit = spiritStore?.let { OrderRules.protects(it.spiritMode(contact.contactId), now, privacyPolicy) } ?: false
            ChatSummary(
                contact.contactId,
                contact.username,
                // A Spirit Mode chat shows no text of its last message, sealed or not yet.
                if (spirit && last != null && !contact.locked) "" else if (hidden) null else last?.text,
                last?.at?.div(1000),
                last?.direction == MessageDirection.OUTGOING,
                store.messages(contact.contactId).count {
                    it.direction == MessageDirection.INCOMING && it.state == "DECRYPTED"
                },
                contact.locked,
                store.profilePhoto(contact.contactId)?.jpeg,
                spirit,
            )
        }.sortedByDescending { it.lastAt ?: 0L }
    }

    /** One conversation, or null for a contact that is gone or blocked. */
    suspend fun conversation(contactId: String): Conversation? = work { loadConversation(contactId) }

    /** Marks the chat's incoming messages displayed and sends the read receipts they owe. */
    suspend fun markDisplayed(contactId: String) = markDisplayedRead(contactId)

    /** Whether read receipts are shown for this account ("receipts.read", off by default). */
    suspend fun setReadReceipts(enabled: Boolean) = work {
        store.saveSetting("receipts.read", if (enabled) "1" else "0")
        changed()
    }

    /** Whether delivered receipts are sent ("receipts.delivered", on by default). */
    suspend fun setSendReadReceipts(enabled: Boolean) = work {
        store.saveSetting("receipts.delivered", if (enabled) "1" else "0")
        changed()
    }

    /** Blocks the sender of a request, or a contact: later intros and messages from it are dropped. */
    suspend fun block(id: String) = work {
        if (store.request(id) != null) return@work blockRequest(id)
        val contact = store.contact(id) ?: return@work
        val values = android.content.ContentValues()
        values.put("ed25519", contact.identityEd25519)
        values.put("username", contact.username)
        values.put("at", clock())
        store.db.insertWithOnConflict("blocked", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        store.saveContact(contact.copy(blocked = true))
        backupOutOfDate()
        changed()
    }

    /** Removes a contact with its messages from this phone. */
    suspend fun remove(contactId: String) = work {
        store.deleteContact(contactId)
        backupOutOfDate()
        changed()
    }

    /** Declines a request, telling an incoming one's sender, or drops the requests tied to a contact. */
    suspend fun dismiss(id: String) = work {
        if (store.request(id) != null) return@work dismissRequest(id)
        for (request in store.requests().filter { it.sessionId == id }) store.deleteRequest(request.requestId)
        changed()
    }

    /** Whether a protected photo can go to this contact now. */
    suspend fun canSendProtected(contactId: String): Boolean = work {
        runCatching { requireProtectedPhotoSupport(contactId) }.isSuccess
    }

    /** Chat-lock transforms for transformChat: a row opened with the chat PIN's key, or sealed; null leaves it. */
    internal fun openLockedText(contact: ContactIdentity, key: ByteArray, message: MessageRecord) =
        MessengerChatLockOpenLambda(this, contact, key, 0)(message) as MessageRecord?

    internal fun openLockedMedia(contact: ContactIdentity, key: ByteArray, record: AttachmentRecord) =
        MessengerChatLockOpenLambda(this, contact, key, 1)(record) as AttachmentRecord?

    internal fun sealLockedText(contact: ContactIdentity, message: MessageRecord) =
        MessengerChatLockSealLambda(this, contact, 0)(message) as MessageRecord?

    internal fun sealLockedMedia(contact: ContactIdentity, record: AttachmentRecord) =
        MessengerChatLockSealLambda(this, contact, 1)(record) as AttachmentRecord?

    /** Hides a chat behind the chat PIN: its rows are sealed and the contact is marked locked. */
    suspend fun lockChat(contactId: String) = work { sealChatLock(contactId) }

    /** Takes a chat out from behind the chat PIN; the PIN must have been entered. */
    suspend fun unlockChat(contactId: String) = work { openChatLock(contactId) }

    suspend fun hasLockedChats(): Boolean = hasLockedContacts()

    suspend fun lockedChatCount(): Int = work { store.contacts().count { it.locked } }

    /** Adds a note line, such as a call's outcome, to the chat. */
    fun addCallNote(contactId: String, text: String) {
        store.insertNote(note(clock(), contactId, text))
        changed()
    }

    /** Keeps the readings of the last 20 calls, newest first, in the "call_stats" setting. */
    fun recordCallStats(stats: Map<String, String>) {
        val kept = (store.setting("call_stats")?.let { Json.parse(it) } as? Map<*, *>)?.get("calls") as? List<*>
        store.saveSetting("call_stats", Json.stringify(mapOf("calls" to listOf(stats) + kept.orEmpty().take(19))))
    }

    /** Ids of every mailbox this account reads: the intro inbox and each contact's inbox. */
    fun mailboxIds(): Set<String> {
        val account = store.account() ?: return emptySet()
        return buildSet {
            add(account.introMailboxId)
            for (contact in store.contacts()) add(contact.inboundMailboxId)
        }
    }

    /** Puts each wake route on its mailbox at the relay; returns the routes the relay took. */
    suspend fun setWakeRoutes(routes: Map<String, String>): Map<String, String> {
        val account = work { store.account() } ?: return emptyMap()
        val inboxes = work { listOf(introInbox(account)) + store.contacts().map { inbound(it) } }.associateBy { it.id.value }
        val set = HashMap<String, String>()
        for ((mailboxId, routeId) in routes) {
            val inbox = inboxes[mailboxId] ?: continue
            try {
                relay.setWakeRoute(inbox, routeId)
                set[mailboxId] = routeId
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Not announced; the next reconcile tries again.
            }
        }
        return set
    }

    /** A fresh one-day Directory invite code for this account. */
    suspend fun createInvite(): String = try {
        directory.createInvite(me().username, 1).code
    } catch (e: Exception) {
        throw UserFacingException(networkMessage(e), null)
    }

    /** Sends the current profile photo to the contacts that haven't got it yet. */
    suspend fun publishProfilePhoto() = work {
        shareProfilePhoto()
        changed()
    }

    /** Removes this account's profile photo and tells the contacts. */
    suspend fun removeProfilePhoto() = work {
        store.clearProfilePhoto(store.profilePhotoVersion("@me") + 1, "@me")
        backupOutOfDate()
        changed()
        shareProfilePhoto()
    }

    /** Sends a photo, voice note, file or video, quoting [replyTo] when given. */
    suspend fun sendAttachment(contactId: String, draft: AttachmentDraft, replyTo: String?) {
        sendDraft(contactId, draft, replyTo, null)
    }

    /** Sends a prepared draft, as protected media under [policy] when one is given; a caption follows as text. */
    suspend fun prepareAndSend(contactId: String, draft: AttachmentDraft, caption: String?, policy: ProtectedMediaPolicy?) {
        sendDraft(contactId, draft, null, policy)
        if (!caption.isNullOrBlank()) send(contactId, caption, "")
    }

    /**
     * Seals the draft into a blob, stores it as an outgoing message, uploads it and announces it to
     * the contact. A failed upload leaves the message to the next sync's retry.
     */
    private suspend fun sendDraft(contactId: String, draft: AttachmentDraft, replyTo: String?, policy: ProtectedMediaPolicy?) {
        SendGate.check()
        if (attachmentService == null) userError("Attachments aren't available in this build.")
        val contact = work { sendableContact(contactId) }
        val kind = when (draft.type) {
            AttachmentType.Photo -> if (policy != null) MessageKind.PROTECTED_PHOTO else MessageKind.PHOTO
            AttachmentType.Voice -> MessageKind.VOICE
            AttachmentType.File -> MessageKind.FILE
            AttachmentType.Video -> if (policy != null) MessageKind.PROTECTED_PHOTO else MessageKind.VIDEO
        }
        val messageId = newId()
        val now = clock()
        attachmentDir.mkdirs()
        val partial = File(attachmentDir, "$messageId.part")
        val sealed = withContext(io) {
            val source = when (val content = draft.open.invoke()) {
                is ByteArray -> content.inputStream()
                is java.io.InputStream -> content
                else -> userError("This attachment can't be read.")
            }
            source.use { input -> partial.outputStream().use { CaptureArtifactCrypto.encrypt(input, draft.length, it) } }
        }
        val std = Base64.getEncoder()
        // Protected media goes out with no thumbnail or name (its wire form takes neither).
        val record = AttachmentRecord(
            messageId, messageId, contactId, kind, draft.mime, draft.name.takeIf { policy == null }, draft.length, sealed.blobSize,
            "", token(), token(), std.encodeToString(sealed.key), std.encodeToString(sealed.digest),
            draft.width, draft.height, draft.durationMs, draft.thumbnail?.takeIf { policy == null }?.let { std.encodeToString(it) },
            AttachmentState.UPLOADING, now + 86_400_000L,
        )
        sealed.key.fill(0)
        work {
            val stored = sealAttachment(contact, spiritSealAttachment(contact, record))
            insertOutgoingAttachment(replyTo, messageId, contactId, now, kind, policy, stored, partial)
        }
        uploadAndSend(messageId)
    }

    /** A fresh random capability token for an attachment blob. */
    private fun token(): String = ByteArray(32).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Uploads the gallery [manifest] as a sealed blob; returns its address ("blob:download token") and key. */
    suspend fun uploadManifest(manifest: String): Pair<String, ByteArray> {
        val service = attachmentService ?: userError("Attachments aren't available in this build.")
        val bytes = manifest.toByteArray(Charsets.UTF_8)
        val id = newId()
        attachmentDir.mkdirs()
        val sealed = File(attachmentDir, id).outputStream().use { CaptureArtifactCrypto.encrypt(bytes.inputStream(), bytes.size.toLong(), it) }
        val record = AttachmentRecord(id, id, "", MessageKind.FILE, "application/json", null, bytes.size.toLong(), sealed.blobSize,
            "", token(), token(), "", "", 0, 0, 0L, null, AttachmentState.UPLOADING, 0L)
        try {
            return "${withContext(io) { uploadBlob(service, record) }}:${record.downloadToken}" to sealed.key
        } finally {
            blobFile(record).delete()
        }
    }

    /**
     * Accepts an incoming contact request: a mailbox is made for this contact, the contact is
     * stored with the requester's reply mailbox as its outbound one, and told where to write.
     */
    suspend fun accept(requestId: String) {
        val request = work { store.request(requestId) }
            ?.takeIf { it.direction == RequestDirection.INCOMING && it.state == RequestState.VERIFIED }
            ?: userError("This request is no longer waiting.")
        val ed25519 = request.ed25519 ?: userError("This request can't be accepted yet.")
        val curve25519 = request.curve25519 ?: userError("This request can't be accepted yet.")
        val replyId = request.replyMailboxId ?: userError("This request can't be accepted yet.")
        val replyWrite = request.replyWrite ?: userError("This request can't be accepted yet.")
        try {
            val mailbox = relay.createMailbox()
            val contact = ContactIdentity(
                request.sessionId, request.username, ed25519, curve25519,
                engine.contactIdentity(ed25519, curve25519).fingerprint, VerificationState.UNVERIFIED,
                mailbox.inbound.id.value, mailbox.inbound.read.token, mailbox.inbound.admin.token, replyId, replyWrite,
            )
            work {
                store.contactByUsername(request.username)?.let { store.deleteContact(it.contactId) }
                store.saveContact(contact)
                store.deleteRequest(requestId)
                backupOutOfDate()
                changed()
                sendControl(contact, ContactMessage.Accept(me().username, IntroMailbox(mailbox.inbound.id.value, mailbox.writeForContact.token)))
            }
            shareSoon()
        } catch (e: UserFacingException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UserFacingException(networkMessage(e), null)
        }
    }

    /** Whether this contact's app takes videos. */
    suspend fun canSendVideo(contactId: String): Boolean = work { supportsVideos(contactId) }

    /** Lets others find this account by its username, or stops it; the directory is told first. */
    suspend fun setDiscoverable(discoverable: Boolean) {
        val account = work { me() }
        try {
            directory.setDiscoverable(account.username, discoverable)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UserFacingException(networkMessage(e), null)
        }
        work {
            store.saveAccount(account.copy(discoverable = discoverable))
            backupOutOfDate()
            changed()
        }
    }

    /** Asks the contact to turn Spirit Mode on or off. */
    suspend fun requestSpiritMode(contactId: String, on: Boolean) {
        work { SpiritModeRequest(this, contactId, on, 0).spiritRequest() }
    }

    /** Answers the contact's Spirit Mode request: [on] agrees, otherwise declines. */
    suspend fun acknowledgeSpiritModeRequest(contactId: String, on: Boolean) {
        work { SpiritModeRequest(this, contactId, on, 4).spiritAnswer() }
    }

    /** Answers the contact's request to see earlier messages: [allow] grants the oldest few, otherwise declines. */
    suspend fun respondHistory(contactId: String, allow: Boolean) {
        work { SpiritModeRequest(this, contactId, allow, 2).privacyHistoryAnswer() }
    }

    private fun userError(message: String): Nothing = throw UserFacingException(message, null)

    /** Checks that a received protected media may be saved before a copy is made. */
    private fun recordSave(contactId: String, messageId: String) {
        val (_, policy) = viewable(contactId, messageId)
        if (!policy.download) userError("This protected photo can't be saved.")
    }

    /** The stored chat lock's public key (the value the chat PIN's key file is bound to), or null when no chat PIN is set. */
    fun chatLockBlob(): ByteArray? = store.setting("chat_lock")?.let { Base64.getDecoder().decode(it) }

    /** The incoming protected media of [contactId] with its policy; throws when it is gone. */
    internal fun viewable(contactId: String, messageId: String): Pair<ProtectedMediaRecord, ProtectedMediaPolicy> {
        val record = store.protectedMedia(messageId)?.takeIf { it.contactId == contactId && !it.outgoing }
            ?: throw protectedGone
        return record to ProtectedMediaPolicy.decode(record.policy)
    }

    /** The attachment of a protected media that may still be viewed, or null when it is gone. */
    private fun protectedAttachment(contactId: String, messageId: String): AttachmentRecord? {
        val (record, _) = viewable(contactId, messageId)
        if (record.state != ProtectedMediaState.READY && !record.sessionOpen) return null
        return store.attachment(messageId)?.takeIf { it.contactId == contactId }
    }

    /** Opens a v1 protected photo for the legacy viewer. */
    override suspend fun openProtected(container: String, key: String): AttachmentContent {
        work { legacyViewable(container, key) }
        return decryptAttachment(container, key)
    }

    /**
     * Opens a v2 protected media; the callback hears the content before it is returned. An opener
     * sealed to the vault on arrival is opened with the vault's secret, which the ProtectedMedia key
     * the viewer's fingerprint check unlocked gives.
     */
    override suspend fun openProtectedV2(chatId: String, peerId: String, callback: MessengerCallback): AttachmentContent {
        work { ProtectedApi.verifyView(store, chatId, peerId, permitsReopen = true) }
        prepareProtected(chatId, peerId)
        val sealed = work { store.protectedMedia(peerId)?.vaultKey } ?: return decryptAttachment(chatId, peerId).also { callback.opened(it) }
        val record = work { store.attachment(peerId)?.takeIf { it.contactId == chatId } } ?: throw protectedGone
        val key = try {
            val ring = spiritAccess?.keyring?.invoke() as SpiritKeyring
            val secret = withContext(io) { ring.openVaultSecret(ring.keystore.unwrapCipher(app.relay.storage.SpiritKeystore.Purpose.ProtectedMedia)) }
            try { open(secret, "protected-media-vault-v1", "protected-item|$chatId|$peerId".toByteArray(), Base64.getDecoder().decode(sealed)) } finally { secret.fill(0) }
        } catch (e: Exception) {
            throw UserFacingException("This protected media can't be opened on this phone now.", e)
        }
        val data = try {
            withContext(io) { readDecryptedBlob(record, key) }
        } catch (e: CryptoFailure) {
            throw UserFacingException("This attachment failed its security check and can't be opened.", e)
        } finally {
            key.fill(0)
        }
        return AttachmentContent(record.mime, data, null).also { callback.opened(it) }
    }

    /** Whether this protected media opens in the legacy (v1) viewer. */
    override suspend fun usesLegacyViewer(chatId: String, peerId: String): Boolean = work {
        runCatching { legacyViewable(chatId, peerId) }.isSuccess
    }

    /** Marks a shown message as revealed, once. */
    suspend fun markRevealed(contactId: String, messageId: String) {
        work {
            val values = ContentValues().apply { put("revealed_at", clock()) }
            val where = "id = ? AND contact_id = ? AND revealed_at IS NULL"
            if (store.db.update("message", values, where, arrayOf(messageId, contactId)) > 0) changed()
        }
    }

    /** Stored backups still to delete at the backup service, oldest first. */
    fun pendingBackupDeletes(): List<String> =
        store.setting("backup_pending_deletes")?.split("\n")?.filter { it.isNotEmpty() }.orEmpty()

    /** Stores an outgoing text and its outbox entry, and returns the envelope that carries it. */
    internal suspend fun sendEnvelope(contactId: String, text: String, replyTo: String?): EncryptedEnvelope {
        val contact = sendableContact(contactId)
        val now = clock()
        val messageId = newId()
        val quoted = replyTo?.takeIf { it.isNotEmpty() }?.let { quotedWireId(contactId, it) }
        val seq = store.nextSeq(contactId)
        val periodId = store.privacyMode(contactId)?.let { PhotoPrep.effective(it, now, privacyPolicy) }
            ?.takeIf { PhotoPrep.isActive(it, now, privacyPolicy) }?.periodId
        val payload = Text(text, messageId, quoted, seq, periodId, periodId != null).encode()
        val envelope = encryptPayload(contact, payload)
        val message = MessageRecord(
            messageId, contactId, MessageDirection.OUTGOING, text, "ENCRYPTED", now,
            wireId = messageId, replyTo = quoted, seq = seq, periodId = periodId,
        )
        val db = store.db
        db.beginTransaction()
        try {
            store.insertMessage(sealMessage(contact, spiritSealMessage(contact, message)))
            store.insertOutbox(OutboxEntry(envelope.id, messageId, contactId, envelope.body, OutgoingState.ENCRYPTED, now, payload))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        inFlight[envelope.id] = envelope
        changed()
        return envelope
    }

    /** Looks a username up in the directory; a person already added is marked as such. */
    suspend fun find(username: String, invite: String?): FindResult {
        val entry = try {
            directory.lookup(username, invite ?: "")
        } catch (e: IdentityException) {
            if (e.status == 404) return FindResult.NotFound
            throw UserFacingException(networkMessage(e), null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw UserFacingException(networkMessage(e), null)
        }
        val known = work { store.contactByUsername(entry.username) }
        val token = newId()
        found[token] = entry
        return FindResult.Found(token, entry.username, known != null, entry.ed25519)
    }

    /** Directory entries [find] returned, by the token handed to the screen. */
    private val found = ConcurrentHashMap<String, DirectoryEntry>()

    /** Sends a contact request to the person a [find] returned under [token]. */
    suspend fun requestFound(token: String) {
        val entry = found.remove(token) ?: throw UserFacingException("Search for this person again.", null)
        requestContactFrom(entry, verified = false)
    }

    /** Adds the person whose QR code was scanned: their directory keys must match the code. */
    suspend fun addByQr(raw: String): QrResult {
        val qr = QrPayload.parse(raw) ?: return QrResult.Invalid("This isn't a Spirit contact code.")
        if (qr.username == work { me() }.username) return QrResult.Invalid("This is your own code.")
        val entry = try {
            directory.lookup(qr.username, qr.invite ?: "")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return QrResult.Failed(networkMessage(e))
        }
        val fingerprint = QrPayload.digits(engine.contactIdentity(entry.ed25519, entry.curve25519).fingerprint)
        if (fingerprint != qr.fingerprint) return QrResult.Mismatch
        val known = work { store.contactByUsername(entry.username) }
        if (known != null && known.identityEd25519 == entry.ed25519) {
            work { markVerified(known) }
            return QrResult.Verified(known.username)
        }
        requestContactFrom(entry, verified = true)
        return QrResult.RequestSent(entry.username)
    }

    /** Checks a contact's safety number against their scanned QR code; a match marks them verified. */
    suspend fun verifyWithQr(raw: String, contactId: String): QrResult {
        val qr = QrPayload.parse(raw) ?: return QrResult.Invalid("This isn't a Spirit contact code.")
        val contact = work { store.contact(contactId) } ?: return QrResult.Failed("This contact no longer exists.")
        if (qr.username != contact.username || QrPayload.digits(contact.fingerprint) != qr.fingerprint) {
            return QrResult.Mismatch
        }
        work { markVerified(contact) }
        return QrResult.Verified(contact.username)
    }

    private fun markVerified(contact: ContactIdentity) {
        if (contact.verification == VerificationState.VERIFIED) return
        store.saveContact(contact.copy(verification = VerificationState.VERIFIED))
        backupOutOfDate()
        changed()
    }

    /** Seals the current backup under [cipher] and stores it at the backup service. */
    suspend fun uploadBackup(cipher: BackupCipher) {
        val backups = backups ?: throw UserFacingException("Backup isn't available in this build.", null)
        val payload = backupPayload()
        val plain = payload.encode()
        try {
            backups.store(cipher.key.locator(), cipher.key.writeSecret(), cipher.seal(plain))
        } finally {
            plain.fill(0)
            payload.wipe()
        }
        // The backup is current: a wallet change after this starts a new wait.
        work { store.setBackupDirty(false); store.saveSetting("wallet_backup_not_before", null) }
    }

    /** The key wrapping the Spirit recovery files under a backup password: the password with the username it is bound to. */
    internal fun recoveryKek(username: String, password: CharArray): ByteArray =
        Relay_cryptoKt.backupRecoveryKek(String(password), username.toByteArray(Charsets.UTF_8))

    /** [recoveryKek] for [password], or null when it isn't the password of this phone's backup. */
    suspend fun backupRecoveryKek(password: CharArray): ByteArray? =
        if (!checkBackupPassword(password)) null else recoveryKek(work { me() }.username, password)

    /** Turns backup on under [password]: the first copy is uploaded before the keys are kept. */
    suspend fun enableBackup(password: CharArray) {
        work { StartNewBackupSuspend(this, password, null)() }
    }

    /** Whether [password] opens the backup this phone keeps. */
    suspend fun checkBackupPassword(password: CharArray): Boolean = work {
        val keys = store.backupKeys() ?: throw UserFacingException("Backup is off.", null)
        val stored = cipherFrom(keys).use { it.key.locator() }
        BackupCipher.derive(me().username, password).use { it.key.locator() == stored }
    }

    /** Rebuilds the account from a fetched backup (restoreBackupPayload: identity, contacts, extras, gallery). */
    suspend fun restoreBackup(payload: BackupPayload, cipher: BackupCipher) = work { restoreBackupPayload(this, payload, cipher) }

    /** A mailbox kept live, under the key its frames are reported with: "intro" or the contact id. */
    data class LiveMailbox(val key: String, val inbox: InboundMailbox)

    companion object {
        // ---- part 2 ----
        /** Keyed by [MessageKind] ordinal. */
        fun attachmentType(kind: MessageKind): AttachmentType? = when (kind.ordinal) {
            // Only ordinals 1, 2, 3 and 6 map to a type. For example, ordinal 5 gives null here,
            // although descriptor treats it as a photo.
            1 -> AttachmentType.Photo
            2 -> AttachmentType.Voice
            3 -> AttachmentType.File
            6 -> AttachmentType.Video
            else -> null
        }

        /**
         * The standard alphabet without '=' padding: 2 bytes encode to 3 characters instead of 4.
         */
        fun b64(bytes: ByteArray): String = Base64.getEncoder().withoutPadding().encodeToString(bytes)

        fun descriptor(record: AttachmentRecord): AttachmentDescriptor {
            // Keyed by [MessageKind] ordinal.
            val kind = if (isProtectedVideo(record)) {
                AttachmentKind.Video
            } else {
                when (record.kind.ordinal) {
                    0, 3, 4 -> AttachmentKind.File
                    1, 5 -> AttachmentKind.Photo
                    2 -> AttachmentKind.Voice
                    6 -> AttachmentKind.Video
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            return AttachmentDescriptor(
                kind,
                record.blob,
                record.downloadToken,
                record.key,
                record.digest,
                record.size,
                record.blobSize,
                record.mime,
                record.name,
                record.width,
                record.height,
                record.durationMs,
                record.thumbnail,
            )
        }

        /**
         * A getter, so every read builds a new exception whose stack trace starts at the caller.
         */
        val protectedGone: UserFacingException
            get() = UserFacingException("This protected photo is no longer available.", null)

        /**
         * Unlike outbound, there are no null checks: the inbound mailbox id and capabilities are
         * taken straight from the identity.
         */
        fun inbound(identity: ContactIdentity): InboundMailbox = InboundMailbox(
            MailboxId(identity.inboundMailboxId),
            ReadCapability(identity.inboundRead, 0),
            ReadCapability(identity.inboundAdmin, 4),
        )

        fun introInbox(record: AccountRecord): InboundMailbox = InboundMailbox(
            MailboxId(record.introMailboxId),
            ReadCapability(record.introRead, 0),
            ReadCapability(record.introAdmin, 4),
        )

        fun isProtectedVideo(record: AttachmentRecord): Boolean =
            record.kind == MessageKind.PROTECTED_PHOTO && record.mime == "video/mp4"

        /**
         * Binds a seal to its contact, message and direction, and uses wireId when present,
         * otherwise messageId. For example, contact "c1" with wireId null and messageId "m9" gives
         * "c1|m9|" followed by the direction name. A sealed value moved to another message
         * therefore fails to open.
         */
        fun lockAad(identity: ContactIdentity, record: MessageRecord): ByteArray =
            "${identity.contactId}|${record.wireId ?: record.messageId}|${record.direction.name}"
                .toByteArray(Charsets.UTF_8)

        /**
         * Checks run in order: any IOException counts as a connectivity problem. IdentityException
         * and RelayException fall through to the rate-limit text only on status 429. Any other
         * exception gets the generic text.
         */
        internal fun networkMessage(e: Exception): String {
            if (e is IOException) return "Couldn't reach the server. Check your connection and try again."
            if (e is IdentityException) {
                if (e.status != 429) return "The server refused that request."
            } else {
                if (e !is RelayException) return "Something went wrong. Please try again."
                if (e.status != 429) return "The message server refused that request."
            }
            return "Too many attempts. Try again in a minute."
        }

        /** Opens a PIN-sealed attachment; on any failure the record comes back unchanged. */
        fun openAttachmentRecord(identity: ContactIdentity, record: AttachmentRecord, key: ByteArray?): AttachmentRecord {
            val sealed = record.sealed
            // All three must hold: a seal, a key, and a seal without the spirit prefix. Otherwise
            // the record is returned untouched.
            if (sealed != null && key != null && !sealed.startsWith("sm1:")) {
                try {
                    val aad = lockAad(identity, record)
                    val ciphertext = Base64.getDecoder().decode(sealed)
                    val plain = open(key, "attachment", aad, ciphertext)
                    // The plaintext must split into exactly seven newline-separated fields:
                    // key, Base64 name, mime, width, height, duration and thumbnail. Any other
                    // count leaves the record sealed.
                    val fields = String(plain, Charsets.UTF_8).split("\n")
                    if (fields.size == 7) {
                        // An empty name field means no name. Otherwise the field is Base64 of the
                        // UTF-8 name.
                        val name = fields[1].ifEmpty { null }
                            ?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
                        return record.copy(
                            mime = fields[2],
                            name = name,
                            sealed = null,
                            key = fields[0],
                            width = fields[3].toInt(),
                            height = fields[4].toInt(),
                            durationMs = fields[5].toLong(),
                            thumbnail = fields[6].ifEmpty { null },
                        )
                    }
                } catch (_: Exception) {
                }
            }
            return record
        }

        /** Opens a PIN-sealed message; if it can't be decrypted the record comes back unchanged. */
        fun openMessage(identity: ContactIdentity, record: MessageRecord, key: ByteArray?): MessageRecord {
            val sealed = record.sealed
            if (sealed != null && key != null && !sealed.startsWith("sm1:")) {
                // Unlike the attachment opener, only CryptoFailure is caught here. A malformed
                // Base64 seal throws to the caller instead.
                return try {
                    val aad = lockAad(identity, record)
                    val ciphertext = Base64.getDecoder().decode(sealed)
                    val plain = open(key, "message", aad, ciphertext)
                    record.copy(text = String(plain, Charsets.UTF_8), sealed = null)
                } catch (_: CryptoFailure) {
                    record
                }
            }
            return record
        }

        internal fun outbound(identity: ContactIdentity): OutboundMailbox? {
            // Returns null until the contact has both an outbound mailbox id and a write
            // capability.
            val outboundMailboxId = identity.outboundMailboxId ?: return null
            val outboundWrite = identity.outboundWrite ?: return null
            return OutboundMailbox(MailboxId(outboundMailboxId), ReadCapability(outboundWrite, 6))
        }

        /**
         * The same as lockAad with a "spirit|" prefix, so a spirit-mode AAD never matches a
         * PIN-mode AAD for the same message.
         */
        fun spiritAad(identity: ContactIdentity, record: MessageRecord): ByteArray =
            "spirit|${identity.contactId}|${record.wireId ?: record.messageId}|${record.direction.name}"
                .toByteArray(Charsets.UTF_8)
        // ---- part 3 ----
        /**
         * Reply previews keep at most this many characters of the source text.
         */
        private const val REPLY_PREVIEW_LEN = 120

        @JvmStatic
        fun toChat(
            r: MessageRecord,
            att: AttachmentRecord?,
            replySrc: MessageRecord?,
            settings: ReceiptSettings,
            hiddenPeriods: Set<String>,
            prot: ProtectedMediaRecord?,
            now: Long,
        ): ChatMessage {
            // Receipts only raise the tick as far as the chat's receipt settings allow.
            val status = if (r.direction != MessageDirection.OUTGOING) null else when {
                // Any state other than ACCEPTED_BY_RELAY shows Sending, even if a receipt already
                // arrived; incoming rows get no status at all.
                r.state != "ACCEPTED_BY_RELAY" -> SendState.Sending
                // A READ receipt with read receipts off falls through to Delivered if delivered
                // receipts are on, else to Sent.
                r.receipt == Receipt.READ && settings.read -> SendState.Read
                r.receipt != null && settings.delivered -> SendState.Delivered
                else -> SendState.Sent
            }
            val deleted = r.kind == MessageKind.DELETED
            // A row whose period is not in the given set shows neither text nor file.
            val periodId = r.periodId
            // A row without a period is never hidden.
            val periodHidden = periodId != null && periodId !in hiddenPeriods
            val protectedPhoto = r.kind == MessageKind.PROTECTED_PHOTO
            // Protected info is built only for protected photos whose period is not hidden; hidden
            // ones get null.
            val myProtected: ProtectedInfo? = if (protectedPhoto && !periodHidden) {
                val policy = ProtectedMediaPolicy.DEFAULT
                // With no protected-media record the photo counts as removed, using the default
                // limits.
                if (prot == null) {
                    ProtectedInfo(policy.viewers, policy.views, policy.photoSeconds, ProtectedStatus.Removed)
                } else {
                    // Any exception from decode becomes null, which leads to the Unreadable
                    // branch.
                    val folded = runCatching { ProtectedMediaPolicy.decode(prot.policy) }.getOrNull()
                    if (folded == null) {
                        // An unreadable policy keeps the default limits and is marked as unreadable.
                        ProtectedInfo(policy.viewers, policy.views, policy.photoSeconds, ProtectedStatus.Unreadable)
                    } else {
                        val status = when (prot.state) {
                            ProtectedMediaState.READY ->
                                if (prot.outgoing || att != null) ProtectedStatus.Ready else ProtectedStatus.Removed
                            ProtectedMediaState.VIEWED -> ProtectedStatus.Viewed
                            ProtectedMediaState.BREACH -> ProtectedStatus.Breach
                            // A removed photo shows as removed.
                            ProtectedMediaState.REMOVED -> ProtectedStatus.Removed
                        }
                        val video = att != null && isProtectedVideo(att)
                        val breach = if (prot.state == ProtectedMediaState.BREACH) {
                            // The breach reason is read only in the BREACH state; other states
                            // leave it null.
                            ProtectedBreachReason.ofWire(prot.breachReason)
                        } else null
                        // Only outgoing photos whose status was already sent count as armed.
                        val armed = prot.outgoing && prot.statusSent
                        ProtectedInfo(folded.viewers, folded.views, prot.viewsUsed, folded.photoSeconds, folded.download, folded.strict, status, att?.state == AttachmentState.READY, folded.version, video, prot.strikes, breach, armed)
                    }
                }
            } else null
            val body = if (periodHidden) "" else r.text
            val incomingDecrypted = r.direction == MessageDirection.INCOMING && r.state == "DECRYPTED"
            // A protected photo without info, which happens when its period is hidden, counts as
            // Removed.
            val protStatus = if (protectedPhoto) myProtected?.status ?: ProtectedStatus.Removed else null
            // Unread: a live decrypted incoming message; a protected photo only while it is still ready.
            val unread = incomingDecrypted && !deleted && !periodHidden && r.expiresAt > now &&
                (protStatus == null || protStatus == ProtectedStatus.Ready)
            // Rows in the NOTE state are local notes; below they get no wire id and cannot be
            // reacted to.
            val noteLocal = r.state == "NOTE"
            val wireId = r.wireId
            // Protected photos can never be replied to, even with a wire id.
            val canReply = wireId != null && !deleted && !periodHidden && !protectedPhoto
            // Unlike replies, reactions are allowed on protected photos and on rows in hidden
            // periods.
            val canReact = wireId != null && !deleted && !noteLocal
            // A missing, deleted or hidden source gives an empty preview.
            val replyPreview = r.replyTo?.let {
                val src = replySrc
                val srcPeriod = src?.periodId
                // The source uses the same period rule as the row itself.
                if (src == null || src.kind == MessageKind.DELETED ||
                    (srcPeriod != null && srcPeriod !in hiddenPeriods)
                ) ReplyPreview(null, false, null) else ReplyPreview(
                    src.text.take(REPLY_PREVIEW_LEN),
                    src.direction == MessageDirection.OUTGOING,
                    attachmentType(src.kind),
                )
            }
            // A protected photo's attachment is not passed as a file; it only feeds the video and
            // ready flags of the protected info.
            val attachment = if (periodHidden || protectedPhoto) null else att?.let {
                AttachmentInfo(
                    attachmentType(it.kind) ?: AttachmentType.File,
                    it.mime,
                    it.name,
                    it.size,
                    it.width,
                    it.height,
                    it.durationMs,
                    // An undecodable thumbnail is simply a missing picture.
                    it.thumbnail?.let { s -> runCatching { Base64.getDecoder().decode(s) }.getOrNull() },
                    it.state == AttachmentState.READY,
                    it.state == AttachmentState.FAILED,
                )
            }
            // Note rows get a null wire id here, even if the record has one.
            return ChatMessage(
                r.messageId,
                body,
                r.direction == MessageDirection.OUTGOING,
                r.at,
                r.expiresAt,
                status,
                unread,
                noteLocal,
                canReply,
                canReact,
                !noteLocal,
                deleted,
                replyPreview,
                attachment,
                r.seq,
                wireId.takeIf { !noteLocal },
                periodHidden,
                myProtected,
            )
        }

        /** URL-safe unpadded Base64 of the SHA-256 of the ASCII token. */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun tokenHash(s: String): String =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.US_ASCII)))
        // ---- part 17 ----
        private const val BACKUP_RETRY_MILLIS = 30_000L
        // ---- part 18 ----
    /**
     * For contactId c1 and attachmentId a9 the forms are "spirit|c1|attachment|a9" and
     * "c1|attachment|a9", so ciphertext sealed under one will not authenticate under the other.
     */
        // AEAD additional authenticated data for an attachment, in the
        // "spirit" domain.
        @JvmStatic
        fun spiritAad(identity: ContactIdentity, record: AttachmentRecord): ByteArray =
            "spirit|${identity.contactId}|attachment|${record.attachmentId}".toByteArray(Charsets.UTF_8)

        // AEAD additional authenticated data for an attachment, without a
        // domain prefix.
        @JvmStatic
        fun lockAad(identity: ContactIdentity, record: AttachmentRecord): ByteArray =
            "${identity.contactId}|attachment|${record.attachmentId}".toByteArray(Charsets.UTF_8)
    }
}
