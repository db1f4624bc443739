/*
 * Restores a backup onto a phone that has no account yet, and also serves, removes and signs for
 * gallery items. restoreBackupPayload rebuilds the identity through unwrapAccount, then writes the
 * account row, contacts, wrapped backup keys and profile photo, and then hands the extras and the
 * gallery to restoreExtras and PhoneGallery.restore before renewing sessions. Native account
 * restores go through nativeCall, so native errors surface as CryptoFailure. Throughout, key
 * buffers are zeroed once used, and withStateKey gives each re-export its own fresh state key.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import app.relay.crypto.BackupCipher
import app.relay.crypto.CryptoFailure
import app.relay.crypto.CryptoFailure.Reason
import app.relay.crypto.OrderAccount
import app.relay.crypto.OrderSession
import app.relay.crypto.PinLayer
import app.relay.crypto.PublicIdentity
import app.relay.crypto.ShopKey
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.storage.ContactIdentity
import app.relay.storage.MarketOrderRecord
import app.relay.storage.PrivacyModeRecord
import app.relay.storage.PrivacyState
import app.relay.storage.SpiritModeRecord
import app.relay.storage.SpiritModeState
import app.relay.storage.StoredVoucher
import app.relay.storage.VerificationState
import app.relay.storage.WalletOp
import app.spirit.identity.BackupGallery
import app.spirit.identity.BackupPayload
import app.spirit.identity.ShopChatState
import app.spirit.messenger.variant.FullFeatures
import kotlin.text.Charsets
import kotlinx.atomicfu.AtomicFU
import net.zetetic.database.sqlcipher.SQLiteDatabase

/** Fetches one gallery item's media, either from a profile's public entries
 *  or from the owner's own entries. */
suspend fun PhoneGallery.media(owner: GalleryOwner, itemId: String): ByteArray {
    val gallery = this
    // Both branches below need the client, so a missing client fails before any lookup.
    val client = gallery.client ?: throw GalleryProblem("Your gallery isn't available in this version of Spirit yet.")
    // A profile id selects the public path: the entry is only checked for existence, and the
    // return inside let keeps the own-entry code below from running.
    owner.profileId?.let { profile ->
        gallery.publicEntry(profile, itemId) ?: throw GalleryProblem("This item is no longer in the gallery.")
        return gallery.net { client.publicMedia(itemId, false) }
    }
    val entry = gallery.entryOf(owner, itemId) ?: throw GalleryProblem("This item is no longer in the gallery.")
    // A policy only blocks when a contact is asking; with no contactId the entry is fetched even
    // if it has a policy.
    if (entry.policy != null && owner.contactId != null)
        throw GalleryProblem("This item opens in Protected view.")
    // Sealed entries come from the protected endpoint and are opened with their sealed key, and all
    // others from the public one.
    val sealed = entry.media
    return gallery.net { if (sealed != null) gallery.open(sealed, client.privateMedia(itemId, entry.token!!, false)) else client.publicMedia(itemId, false) }
}

/** Restores a backup onto this phone: identity, account row, contacts,
 *  backup keys, profile photo, the extras and the gallery, then renews
 *  missing sessions. */
internal suspend fun restoreBackupPayload(
    messenger: Messenger,
    payload: BackupPayload,
    cipher: BackupCipher,
) {
    // Runs before anything is restored, so refusing here writes nothing.
    check(messenger.store.account() == null) { "this phone already has an account" }
    // The identity comes first; if it throws, no rows have been written yet.
    unwrapAccount(messenger.engine, payload.account)
    with(messenger.store) {
        // The account table holds one row with id 1, and CONFLICT_REPLACE overwrites any leftover
        // row with that id.
        db.insertWithOnConflict(
            "account",
            null,
            ContentValues().apply {
                put("id", 1)
                put("username", payload.username)
                put("discoverable", if (payload.discoverable) 1 else 0)
                put("intro_mailbox_id", payload.introMailboxId)
                put("intro_read", payload.introRead)
                put("intro_admin", payload.introAdmin)
                put("own_fallback_key", payload.ownFallbackKey)
                put("own_fallback_signature", payload.ownFallbackSignature)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        // The verification text must name a VerificationState, or valueOf throws and stops the
        // restore with earlier contacts already saved.
        for (backedUpContact in payload.contacts) {
            saveContact(
                ContactIdentity(
                    contactId = backedUpContact.contactId,
                    username = backedUpContact.username,
                    identityEd25519 = backedUpContact.ed25519,
                    identityCurve25519 = backedUpContact.curve25519,
                    fingerprint = backedUpContact.fingerprint,
                    verification = VerificationState.valueOf(backedUpContact.verification),
                    inboundMailboxId = backedUpContact.inboundMailboxId,
                    inboundRead = backedUpContact.inboundRead,
                    inboundAdmin = backedUpContact.inboundAdmin,
                    outboundMailboxId = backedUpContact.outboundMailboxId,
                    outboundWrite = backedUpContact.outboundWrite,
                    fallbackKey = backedUpContact.fallbackKey,
                    fallbackSignature = backedUpContact.fallbackSignature,
                    locked = backedUpContact.locked,
                ),
            )
            // The privacy timer starts again from the restore time, and only the backed-up period
            // is kept.
            if (backedUpContact.privacyMode) {
                savePrivacyMode(
                    PrivacyModeRecord(
                        state = PrivacyState.ACTIVE,
                        updatedAt = messenger.clock(),
                        contactId = backedUpContact.contactId,
                        periodId = backedUpContact.privacyPeriod,
                    ),
                )
            }
            // Without a spiritStore the spirit-mode flag is dropped without an error.
            if (backedUpContact.spiritMode) {
                messenger.spiritStore?.saveSpiritMode(
                    SpiritModeRecord(state = SpiritModeState.ACTIVE, activatedDay = Math.floorDiv(messenger.clock(), 86_400_000L), contactId = backedUpContact.contactId),
                )
            }
        }
        // Wrap the backup keys under this device's state key; the key is wiped either way.
        val key = messenger.deviceStateKey()
        try {
            saveBackupKeys(cipher.exportWrapped(key))
            // The dirty flag is cleared only after the keys are saved, so a failed save leaves it
            // untouched.
            setBackupDirty(false)
        } catch (cause: Throwable) {
            key.fill(0)
            throw cause
        }
        key.fill(0)
        // The photo row is keyed by owner "@me" and replaces any existing one; updated_at is the
        // restore time, not the original time.
        payload.profilePhoto?.let { photo ->
            val updatedAt = messenger.clock()
            db.insertWithOnConflict(
                "profile_photo",
                null,
                ContentValues().apply {
                    put("owner", "@me")
                    put("version", photo.version)
                    put("jpeg", photo.jpeg)
                    put("from_avatar", if (photo.fromAvatarStudio) 1 else 0)
                    put("updated_at", updatedAt)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
    }
    // Extras and the gallery are restored only when those features exist on this phone.
    messenger.extras?.restoreExtras(payload)
    val gallery = payload.gallery
    if (gallery != null)
        messenger.gallery?.restore(gallery)

    // Runs last, so renewal sees every restored contact and account row.
    val now = messenger.clock()
    messenger.renewMissingSessions(now)
    messenger.changed()
}

/** Restores our identity account from its backup form: a 32-byte key
 *  followed by the ASCII-encoded account. */
private fun unwrapAccount(engine: VodozemacEncryptionEngine, backup: ByteArray): PublicIdentity =
    synchronized(engine.lock) {
        // Holding engine.lock makes the existing-identity check and the persist a single step for
        // other code that takes the same lock.
        check(engine.store.loadIdentity() == null) { "identity already exists" }
        // Layout: bytes 0 to 31 are the key and the rest is the ASCII account text. For example,
        // 100 bytes give a 32-byte key and 68 characters; exactly 32 bytes would leave no account
        // text and is rejected.
        require(backup.size > 32) { "backup account missing" }
        val accountKey = backup.copyOfRange(0, 32)
        try {
            val account = nativeCall {
                // The native call gets a separate copy of the key, so the finally below wipes
                // accountKey on its own.
                CryptoAccount.restore(String(backup, 32, backup.size - 32, Charsets.US_ASCII), accountKey.copyOf())
            }
            // The account is persisted before it becomes engine.account.
            engine.persistAccount(account)
            engine.account = account
            val identity = nativeCall { account.publicIdentity() }
            // The caller in restoreBackupPayload ignores this returned identity.
            PublicIdentity(identity.ed25519, identity.curve25519, identity.fingerprint)
        } finally {
            // Wiped on success and on failure.
            accountKey.fill(0)
        }
    }

/** Restores a shop key from the same backup form as the identity account. */
private fun unwrapShopKey(backup: ByteArray): ShopKey {
    // Same layout check as unwrapAccount, but without the engine lock or the identity check, since
    // no engine state is touched.
    require(backup.size > 32) { "shop key missing" }
    val accountKey = backup.copyOfRange(0, 32)
    try {
        val account = nativeCall {
            CryptoAccount.restore(String(backup, 32, backup.size - 32, Charsets.US_ASCII), accountKey.copyOf())
        }
        return ShopKey(account)
    } finally {
        accountKey.fill(0)
    }
}

/** Runs a native crypto call, turning its errors into [CryptoFailure]s. */
private inline fun <T> nativeCall(block: () -> T): T =
    try {
        // Only CryptoException is translated; any other throwable passes through unchanged.
        block()
    } catch (e: CryptoException) {
        // Each native exception subtype maps to the Reason of the same name.
        throw CryptoFailure(
            when (e) {
                is CryptoException.InvalidInput -> Reason.InvalidInput
                is CryptoException.MessageTooLarge -> Reason.MessageTooLarge
                is CryptoException.BadSignature -> Reason.BadSignature
                is CryptoException.IdentityMismatch -> Reason.IdentityMismatch
                is CryptoException.SessionSetupFailed -> Reason.SessionSetupFailed
                is CryptoException.EncryptionFailed -> Reason.EncryptionFailed
                is CryptoException.DecryptionFailed -> Reason.DecryptionFailed
                is CryptoException.EnvelopeMismatch -> Reason.EnvelopeMismatch
                is CryptoException.StateUnreadable -> Reason.StateUnreadable
            },
        )
    }

/** Hands a fresh state key to [block] and wipes it afterwards. */
private inline fun <T> withStateKey(stateKey: () -> ByteArray, block: (ByteArray) -> T): T {
    // stateKey is called on every use, so each block gets its own buffer.
    val key = stateKey()
    try {
        return block(key)
    } finally {
        // The key is wiped even when block throws.
        key.fill(0)
    }
}

/** Re-installs the wallet (when a wallet URL is configured), the market shop,
 *  the market orders with the shop chat, and the avatar studio key. */
private fun FullFeatures.restoreExtras(payload: BackupPayload) {
    val wallet = payload.wallet
    // Wallet data is restored only when a wallet URL is configured and the backup holds vouchers
    // or ops. With both empty nothing is written, including the two flags below.
    if (config.walletUrl != null && (wallet.vouchers.isNotEmpty() || wallet.ops.isNotEmpty())) {
        // Every restored voucher is stamped with the restore time.
        val now = System.currentTimeMillis()
        database.swapVouchers(
            emptyList(),
            wallet.vouchers.mapTo(ArrayList()) { held ->
                StoredVoucher(
                    held.token, held.keyId, held.cls, held.period, held.value, now,
                )
            },
            null,
        )
        // Ops keep their original created and updated times.
        for (op in wallet.ops)
            database.saveWalletOp(
                WalletOp(
                    op.id, op.kind, op.state, op.amount, op.secret, op.extra,
                    op.createdAt, op.updatedAt,
                ),
            )
        database.saveSetting("wallet_on", "true")
        database.saveSetting("wallet_restored", "true")
    }
    // Without the market feature the shop in the backup is skipped.
    payload.marketShop?.let { shop ->
        val market = market ?: return@let
        val key = unwrapShopKey(shop.key)
        market.save(shop.id, shop.handle, key)
        // The backup's key bytes are zeroed once the shop is saved.
        shop.key.fill(0)
    }
    payload.marketOrders?.let { book ->
        val orders = orders ?: return@let
        // A function, not a key: each account and session below is re-exported under its own fresh
        // key through withStateKey.
        val stateKey = orders.stateKey
        // A single timestamp is shared as the updated time of every restored order.
        val now = orders.clock()
        for (order in book.orders)
            orders.store.saveMarketOrder(
                MarketOrderRecord(
                    id = order.id,
                    role = order.role,
                    shopId = order.shopId,
                    listingId = order.listingId,
                    title = order.title,
                    price = order.price,
                    alias = order.alias,
                    account = order.account?.let { backup ->
                        withStateKey(stateKey) { key -> OrderAccount.fromBackup(backup).export(key) }
                    },
                    session = order.session?.let { backup ->
                        withStateKey(stateKey) { key -> OrderSession.fromBackup(backup).export(key) }
                    },
                    inbox = order.inbox,
                    peer = order.peer,
                    refund = order.refund,
                    lastTime = order.lastTime,
                    view = order.view,
                    createdAt = order.createdAt,
                    updatedAt = now,
                    expiresAt = order.expiresAt,
                    dispute = order.dispute,
                    review = order.review,
                ),
            )
        // A chat state that fails to decode becomes null and is skipped. The chat is saved only
        // when both the state and its account are present.
        val chat = book.shopChat?.let { raw ->
            runCatching { AtomicFU.decode(raw) }.getOrNull()
        }
        val chatAccount = book.shopChatAccount
        if (chat != null && chatAccount != null) {
            val account = withStateKey(stateKey) { key -> OrderAccount.fromBackup(chatAccount).export(key) }
            // The decoded chat is stored with its account replaced by the re-exported one.
            orders.settings.saveSetting("market_shop_chat", chat.copy(account = account).encode())
        }
        // The backup book is wiped only after every order and the chat have been saved.
        book.wipe()
        // Increments the change counter once for the whole batch.
        orders.changes.value = orders.changes.value + 1L
    }
    payload.avatarStudio?.let { studio ->
        val avatarStudio = avatarStudio ?: return@let
        val db = avatarStudio.db
        withStateKey(avatarStudio.stateKey) { key ->
            db.saveSetting("avatar_key", OrderAccount.fromBackup(studio.key).export(key))
        }
        // An empty support code is stored as null.
        db.saveSetting("avatar_support_code", studio.account.ifEmpty { null })
        db.saveSetting("avatar_account", studio.index)
        // The backup's studio key is zeroed after it has been re-exported.
        studio.key.fill(0)
    }
}

/** Re-installs the gallery key and account, our own entries and the backed-up
 *  gallery settings, then bumps the gallery version. */
private fun PhoneGallery.restore(backup: BackupGallery) {
    // The key and account are saved before the index is decoded, so a bad index still leaves them
    // installed.
    withStateKey(stateKey) { key ->
        settings.saveSetting("gallery_key", OrderAccount.fromBackup(backup.key).export(key))
    }
    backup.key.fill(0)
    settings.saveSetting("gallery_account", backup.account)
    // An index that cannot be decoded ends the restore here, without bumping the version.
    val (entries, meta) = runCatching { PinLayer.decodeBackup(backup.index) }.getOrNull() ?: return
    for (entry in entries)
        store.db.insertWithOnConflict(
            "gallery_own",
            null,
            ContentValues().apply {
                put("id", entry.entry.id)
                put("position", entry.position)
                put("data", PinLayer.encodeOwn(entry))
                // Thumbnails are not restored; the column is written as null.
                put("thumb", null as ByteArray?)
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    for ((name, value) in meta)
        // Only settings named in BACKED_UP are applied, and any others are ignored.
        if (name in PhoneGallery.BACKED_UP) settings.saveSetting(name, value)
    // A missing or non-numeric version counts as 0, so it becomes "1".
    val version = settings.setting("gallery_version")?.toLongOrNull() ?: 0L
    settings.saveSetting("gallery_version", (version + 1).toString())
}

/** Our ed25519 identity key paired with a signature over the gallery profile id. */
suspend fun profileSignature(messenger: Messenger, profileId: String): Pair<String, Any> {
    // The signed bytes are the UTF-8 encoding of the prefix, a newline and the id. For id "abc"
    // that is "spirit-gallery-profile-v1\nabc".
    val engine = messenger.engine
    return engine.publicIdentity().ed25519 to
        engine.signIdentityRequest("spirit-gallery-profile-v1\n".plus(profileId).toByteArray(Charsets.UTF_8))
}

/** Removes one of our own gallery items: remotely first, then the local row,
 *  then reports the share change. */
suspend fun PhoneGallery.remove(itemId: String) {
    val gallery = this
    // An unknown id returns without any network call.
    val entry = gallery.ownEntries().find { it.first.entry.id == itemId }?.first ?: return
    val client = gallery.client ?: return
    val key = gallery.enrolled()
    // The remote removal comes first, so if it fails the local row is still there.
    gallery.net { client.delete(itemId, key, gallery.nextTime()) }
    gallery.store.db.delete("gallery_own", "id = ?", arrayOf(itemId))
    // Passes the removed entry's public flag so the share change matches that item.
    gallery.changedShare(entry.entry.public)
}
