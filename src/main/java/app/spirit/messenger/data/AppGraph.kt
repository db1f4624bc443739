/*
 * Opens or creates one account's SQLCipher database from a raw 32-byte key, brings its schema up
 * to user_version 16, and builds the crypto engine, Messenger, feature tools and any configured
 * avatar, gallery and call wiring on top of that one SecureDatabase. Kotlin runs property
 * initializers and init blocks in declaration order, so `database` is ready before `init` hands it
 * to every collaborator. Key bytes reach collaborators only as fresh copies taken from `keys`.
 * `lock` and `destroyEverythingLocal` share a teardown sequence: leave `instances`, detach from
 * the process-wide call coordinator, stop live connections, close the database and wipe in-memory
 * keys. Only `destroyEverythingLocal` also deletes files, key material and lock state.
 */
package app.spirit.messenger.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager

import androidx.compose.runtime.Latch
import androidx.compose.ui.node.NodeChain
import androidx.work.Configuration

import app.relay.crypto.OrderSession
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.AttachmentClient
import app.relay.network.ReadCapability
import app.relay.storage.BiometricKeys
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import app.spirit.identity.BackupClient
import app.spirit.identity.IdentityClient
import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.Calls
import app.spirit.messenger.calls.MessengerCalls
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritSessionState
import app.spirit.messenger.variant.FullFeatures

import com.google.zxing.Result

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.MathKt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import net.zetetic.database.sqlcipher.SQLiteDatabase

import okhttp3.Dispatcher

/**
 * The wired core for one account: the encrypted store, crypto engine, clients and feature tools
 * that share it.
 */
class AppGraph(
    context: Context,
    config: AppConfig,
    val keyManager: LocalKeyManager,
    val keys: Latch,
    val guard: PinGuard,
    val dbName: String,
    val chatLockKeys: ChatLockKeys,
    val chatGuard: PinGuard,
) : PinGuard.ChatLockPair {
    override fun chatLockSecret(): ByteArray? = chatLockSession.secret?.copyOf()

    override fun chatLockPublic(): ByteArray? = messenger.chatLockBlob()

    /**
     * Holding the application context means the graph does not keep a shorter-lived context, such
     * as an activity, alive.
     */
    val appContext: Context = context.applicationContext

    /**
     * Runs once during construction. Any exception here aborts the whole graph: a key of the wrong
     * size, a failed open, or secure_delete not being enabled.
     */
    val database: SecureDatabase = run {
        // `keys.lock` must hold a ByteArray; if it holds anything else, the cast throws
        // ClassCastException before any file is touched.
        val key = keys.lock as ByteArray
        // The native SQLCipher library has to be loaded before the first SQLiteDatabase call
        // below.
        System.loadLibrary("sqlcipher")
        val databasePath = appContext.getDatabasePath(dbName)
        // getDatabasePath only builds a path. On first run the parent directory may not exist yet,
        // and openOrCreateDatabase cannot create the file without it.
        databasePath.parentFile?.mkdirs()
        // Exactly 32 bytes turn into 64 hex digits. Each byte is formatted with %02x as an
        // unsigned 8-bit value, so a byte of -1 becomes "ff" and a byte of 10 becomes "0a".
        require(key.size == 32)
        // SQLCipher raw-key literal x'<hex>': the key is used as-is, without key derivation.
        val keyLiteral = ("x'" + key.joinToString("") { "%02x".format(it) } + "'").toByteArray(Charsets.US_ASCII)
        // The finally block clears the ASCII hex copy of the key whether the open succeeds or
        // throws.
        val db = try {
            SQLiteDatabase.openOrCreateDatabase(databasePath, keyLiteral, null, null, null)
        } finally {
            keyLiteral.fill(0)
        }
        val secure = SecureDatabase(db)
        db.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToFirst() }
        // The setting is read back, not assumed. A value other than 1, or an empty result, makes
        // check throw IllegalStateException, so a graph never opens on a database without
        // secure_delete.
        val secureDeleteOn = db.rawQuery("PRAGMA secure_delete", null).use { it.moveToFirst() && it.getInt(0) == 1 }
        check(secureDeleteOn) { "secure_delete could not be enabled" }
        // A new database file reports user_version 0. An empty result also falls back to 0.
        val version = db.rawQuery("PRAGMA user_version", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // Tables from schema version 1 are dropped and recreated below.
        if (version == 1) {
            // The rows in these three tables are lost; the CREATE statements below rebuild them
            // with current columns. Version 0 and version 16 databases keep their tables, and
            // because 16 is written at the end, this drop does not repeat after one full
            // successful run.
            for (table in listOf("contact", "inbox_envelope", "message")) {
                db.execSQL("DROP TABLE IF EXISTS $table")
            }
        }
        // CHECK (id = 1) allows at most one row, and the account and backup_state tables use the
        // same rule.
        db.execSQL("CREATE TABLE IF NOT EXISTS crypto_identity (id INTEGER PRIMARY KEY CHECK (id = 1), state TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS crypto_session (contact_id TEXT PRIMARY KEY, state TEXT NOT NULL)")
        // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so a table created by an
        // older schema keeps its old columns. Columns that came later are passed to
        // addColumnIfMissing further down, and each such call must come after its table's CREATE.
        db.execSQL("CREATE TABLE IF NOT EXISTS account (\n                id INTEGER PRIMARY KEY CHECK (id = 1), username TEXT NOT NULL, discoverable INTEGER NOT NULL,\n                intro_mailbox_id TEXT NOT NULL, intro_read TEXT NOT NULL, intro_admin TEXT NOT NULL,\n                own_fallback_key TEXT, own_fallback_signature TEXT)")
        // username is UNIQUE, so inserting a second contact with the same username fails with a
        // constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS contact (\n                contact_id TEXT PRIMARY KEY, username TEXT NOT NULL UNIQUE,\n                ed25519 TEXT NOT NULL, curve25519 TEXT NOT NULL, fingerprint TEXT NOT NULL, verification TEXT NOT NULL,\n                inbound_mailbox_id TEXT NOT NULL, inbound_read TEXT NOT NULL, inbound_admin TEXT NOT NULL,\n                outbound_mailbox_id TEXT, outbound_write TEXT,\n                fallback_key TEXT, fallback_signature TEXT, sent_own_fallback INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS contact_request (\n                request_id TEXT PRIMARY KEY, direction TEXT NOT NULL, username TEXT NOT NULL, state TEXT NOT NULL,\n                session_id TEXT NOT NULL, created_at INTEGER NOT NULL, reason TEXT, ed25519 TEXT, curve25519 TEXT,\n                reply_mailbox_id TEXT, reply_write TEXT, claimed_key TEXT, directory_invite TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS inbox_envelope (\n                id TEXT PRIMARY KEY, source TEXT NOT NULL, body TEXT NOT NULL, state TEXT NOT NULL, received_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS seen_envelope (id TEXT PRIMARY KEY, seen_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS message (\n                id TEXT PRIMARY KEY, contact_id TEXT NOT NULL, direction TEXT NOT NULL, text TEXT NOT NULL,\n                state TEXT NOT NULL, at INTEGER NOT NULL, expires_at INTEGER NOT NULL)")
        // The (contact_id, at) index serves per-contact reads ordered by time, and the expires_at
        // index serves scans by expiry time.
        db.execSQL("CREATE INDEX IF NOT EXISTS message_by_contact ON message (contact_id, at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS message_by_expiry ON message (expires_at)")
        db.execSQL("CREATE TABLE IF NOT EXISTS outbox (\n                envelope_id TEXT PRIMARY KEY, message_id TEXT NOT NULL, contact_id TEXT NOT NULL,\n                body TEXT NOT NULL, state TEXT NOT NULL, created_at INTEGER NOT NULL)")
        secure.addColumnIfMissing("account", "own_fallback_key", "TEXT")
        secure.addColumnIfMissing("account", "own_fallback_signature", "TEXT")
        secure.addColumnIfMissing("contact", "fallback_key", "TEXT")
        secure.addColumnIfMissing("contact", "fallback_signature", "TEXT")
        secure.addColumnIfMissing("contact", "sent_own_fallback", "INTEGER NOT NULL DEFAULT 0")
        db.execSQL("CREATE TABLE IF NOT EXISTS backup_state (id INTEGER PRIMARY KEY CHECK (id = 1), wrapped_keys TEXT NOT NULL, dirty INTEGER NOT NULL)")
        secure.addColumnIfMissing("message", "wire_id", "TEXT")
        secure.addColumnIfMissing("message", "reply_to", "TEXT")
        // SQLite requires a non-null default when ADD COLUMN declares NOT NULL. The 'TEXT' default
        // also fills kind on rows that already exist.
        secure.addColumnIfMissing("message", "kind", "TEXT NOT NULL DEFAULT 'TEXT'")
        secure.addColumnIfMissing("message", "receipt", "TEXT")
        // This index must follow the wire_id column addition above; on an older database without
        // wire_id, creating it first would fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS message_by_wire_id ON message (contact_id, wire_id)")
        secure.addColumnIfMissing("outbox", "payload", "TEXT")
        secure.addColumnIfMissing("contact", "blocked", "INTEGER NOT NULL DEFAULT 0")
        db.execSQL("CREATE TABLE IF NOT EXISTS attachment (\n                attachment_id TEXT PRIMARY KEY, message_id TEXT NOT NULL UNIQUE, contact_id TEXT NOT NULL, kind TEXT NOT NULL,\n                mime TEXT NOT NULL, name TEXT, size INTEGER NOT NULL, blob_size INTEGER NOT NULL, blob TEXT NOT NULL,\n                download_token TEXT NOT NULL, upload_token TEXT, file_key TEXT NOT NULL, digest TEXT NOT NULL,\n                width INTEGER NOT NULL, height INTEGER NOT NULL, duration_ms INTEGER NOT NULL, thumbnail TEXT,\n                state TEXT NOT NULL, expires_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked (ed25519 TEXT PRIMARY KEY, username TEXT NOT NULL, at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS setting (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS wallet_voucher (\n                token TEXT PRIMARY KEY, key_id TEXT NOT NULL, cls TEXT NOT NULL, period TEXT NOT NULL,\n                value INTEGER NOT NULL, added_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS wallet_op (\n                id TEXT PRIMARY KEY, kind TEXT NOT NULL, state TEXT NOT NULL, amount INTEGER NOT NULL,\n                secret TEXT NOT NULL, extra TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
        secure.addColumnIfMissing("message", "seq", "INTEGER")
        secure.addColumnIfMissing("message", "revealed_at", "INTEGER")
        db.execSQL("CREATE TABLE IF NOT EXISTS send_seq (contact_id TEXT PRIMARY KEY, next_seq INTEGER NOT NULL)")
        // The composite key records a given wire id at most once per contact, and its index
        // supports removal by expiry time.
        db.execSQL("CREATE TABLE IF NOT EXISTS deleted_wire (contact_id TEXT NOT NULL, wire_id TEXT NOT NULL, expires_at INTEGER NOT NULL, PRIMARY KEY (contact_id, wire_id))")
        db.execSQL("CREATE INDEX IF NOT EXISTS deleted_wire_by_expiry ON deleted_wire (expires_at)")
        db.execSQL("CREATE TABLE IF NOT EXISTS privacy_mode (\n                contact_id TEXT PRIMARY KEY, state TEXT NOT NULL, request_id TEXT, request_mine INTEGER, request_target TEXT,\n                requested_at INTEGER, declined_at INTEGER, history_request_id TEXT, history_before INTEGER, history_requested_at INTEGER,\n                their_history_request_id TEXT, their_history_before INTEGER, their_history_requested_at INTEGER,\n                updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS privacy_grant (contact_id TEXT NOT NULL, wire_id TEXT NOT NULL, granted_at INTEGER NOT NULL, PRIMARY KEY (contact_id, wire_id))")
        secure.addColumnIfMissing("message", "period_id", "TEXT")
        secure.addColumnIfMissing("privacy_mode", "period_id", "TEXT")
        secure.addColumnIfMissing("contact", "locked", "INTEGER NOT NULL DEFAULT 0")
        secure.addColumnIfMissing("message", "sealed", "TEXT")
        secure.addColumnIfMissing("attachment", "sealed", "TEXT")
        db.execSQL("CREATE TABLE IF NOT EXISTS market_order (\n                id TEXT PRIMARY KEY, role TEXT NOT NULL, shop_id TEXT NOT NULL, listing_id TEXT NOT NULL, title TEXT NOT NULL,\n                price INTEGER NOT NULL, alias TEXT NOT NULL, account TEXT, session TEXT, inbox TEXT, peer TEXT, refund TEXT,\n                last_time INTEGER NOT NULL DEFAULT 0, view TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,\n                expires_at INTEGER, unread INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE IF NOT EXISTS order_message (\n                id TEXT PRIMARY KEY, order_id TEXT NOT NULL, outgoing INTEGER NOT NULL, text TEXT NOT NULL,\n                at INTEGER NOT NULL, expires_at INTEGER NOT NULL, state TEXT NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS order_message_by_order ON order_message (order_id, at)")
        db.execSQL("CREATE TABLE IF NOT EXISTS profile_photo (owner TEXT PRIMARY KEY, version INTEGER NOT NULL, jpeg BLOB, from_avatar INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS protected_media (\n                message_id TEXT PRIMARY KEY, contact_id TEXT NOT NULL, outgoing INTEGER NOT NULL, policy TEXT NOT NULL,\n                views_used INTEGER NOT NULL DEFAULT 0, visible_ms INTEGER NOT NULL DEFAULT 0, session_open INTEGER NOT NULL DEFAULT 0,\n                state TEXT NOT NULL, event_id TEXT, updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS contact_caps (contact_id TEXT PRIMARY KEY, protected_media INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS gallery_own (id TEXT PRIMARY KEY, position INTEGER NOT NULL, data TEXT NOT NULL, thumb BLOB)")
        db.execSQL("CREATE TABLE IF NOT EXISTS gallery_contact (contact_id TEXT NOT NULL, id TEXT NOT NULL, position INTEGER NOT NULL, data TEXT NOT NULL, thumb BLOB, PRIMARY KEY (contact_id, id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS gallery_profile (contact_id TEXT PRIMARY KEY, version INTEGER NOT NULL, data TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS gallery_mark (contact_id TEXT NOT NULL, id TEXT NOT NULL, mark TEXT NOT NULL, PRIMARY KEY (contact_id, id, mark))")
        db.execSQL("CREATE TABLE IF NOT EXISTS thumb_cache (key TEXT PRIMARY KEY, jpeg BLOB NOT NULL, size INTEGER NOT NULL, used_at INTEGER NOT NULL)")
        secure.addColumnIfMissing("market_order", "dispute", "TEXT")
        secure.addColumnIfMissing("market_order", "review", "TEXT")
        db.execSQL("CREATE TABLE IF NOT EXISTS spirit_mode (\n                contact_id TEXT PRIMARY KEY, state TEXT NOT NULL, scope TEXT NOT NULL, protocol INTEGER NOT NULL,\n                request_id TEXT, request_mine INTEGER NOT NULL DEFAULT 0, request_on INTEGER NOT NULL DEFAULT 1,\n                requested_at INTEGER NOT NULL DEFAULT 0, declined_at INTEGER, activated_day INTEGER,\n                my_epoch INTEGER NOT NULL DEFAULT 0, their_epoch INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS spirit_key (\n                contact_id TEXT PRIMARY KEY, epoch INTEGER NOT NULL, public_key TEXT NOT NULL, sealed_secret TEXT NOT NULL,\n                created_at INTEGER NOT NULL)")
        secure.addColumnIfMissing("protected_media", "strikes", "INTEGER NOT NULL DEFAULT 0")
        secure.addColumnIfMissing("protected_media", "vault_key", "TEXT")
        secure.addColumnIfMissing("protected_media", "key_version", "INTEGER NOT NULL DEFAULT 1")
        secure.addColumnIfMissing("protected_media", "status_sent", "INTEGER NOT NULL DEFAULT 0")
        secure.addColumnIfMissing("protected_media", "breach_reason", "TEXT")
        secure.addColumnIfMissing("contact_caps", "spirit", "INTEGER NOT NULL DEFAULT 0")
        secure.addColumnIfMissing("contact_caps", "protected_view", "INTEGER NOT NULL DEFAULT 0")
        secure.addColumnIfMissing("gallery_contact", "vault_key", "TEXT")
        secure.addColumnIfMissing("gallery_contact", "key_version", "INTEGER NOT NULL DEFAULT 1")
        db.execSQL("CREATE TABLE IF NOT EXISTS gallery_protected (\n                contact_id TEXT NOT NULL, id TEXT NOT NULL, strikes INTEGER NOT NULL DEFAULT 0, views_used INTEGER NOT NULL DEFAULT 0,\n                updated_at INTEGER NOT NULL, PRIMARY KEY (contact_id, id))")
        // Written last, and the statements run outside a transaction. If any step throws, earlier
        // steps stay applied but user_version keeps its old value, so the next open replays the
        // whole idempotent sequence, including the version 1 drop.
        db.execSQL("PRAGMA user_version = 16")
        secure
    }

    /**
     * These vals have no initializer. Kotlin requires each to be assigned exactly once in init, on
     * every path through it.
     */
    val chatLockSession: ChatLockSession
    val features: FullFeatures
    val messenger: Messenger
    val spiritKeys: KeyringPhoneKeys
    val live: Dispatcher
    val chatLock: NodeChain

    init {
        // Each call returns a new copy of the `keys.awaiters` bytes, so a holder that clears its
        // copy leaves the shared bytes intact.
        val engine = VodozemacEncryptionEngine(database) { (keys.awaiters as ByteArray).copyOf() }
        chatLockSession = ChatLockSession()
        // This receives the graph while init is still running. The properties assigned further
        // down (messenger, spiritKeys, live, chatLock) are still unset at this point.
        val graphGuard = PinGuard(this, 25)
        // The same copy-per-call key supplier is shared by FullFeatures and the avatar studio.
        val secretCopy = { (keys.awaiters as ByteArray).copyOf() }
        features = FullFeatures(
            appContext.applicationContext,
            config,
            database,
            secretCopy,
            { keyManager.spiritKeyring() },
        )
        val session = OrderSession(ReadCapability(config.relayUrl))
        val client = IdentityClient(
            ReadCapability(config.identityUrl, 7),
            engine,
            config.registrationCode,
        )
        // Unlike the avatar, gallery and calls pins, this decode is not wrapped in runCatching.
        // Malformed Base64 throws IllegalArgumentException and aborts construction, while a null
        // setting simply yields a null pin.
        val inviteTicketPin = config.inviteTicketSpki?.let { Base64.getDecoder().decode(it) }
        // With no URL configured, the backup and attachment clients are null and Messenger
        // receives null.
        val backupClient = config.backupUrl?.let { BackupClient(ReadCapability(it, 7)) }
        val attachmentClient = config.attachmentsUrl?.let { AttachmentClient(it) }
        // Each database name gets its own directory, for example attachments-relay.db, inside
        // noBackupFilesDir, which Android auto backup excludes. destroyEverythingLocal deletes
        // this same path.
        val attachmentCacheDir = File(appContext.noBackupFilesDir, "attachments-$dbName")
        // Messenger gets destroyEverythingLocal as a callback and a wipe check that reads guard
        // status at the current time on each call.
        messenger = Messenger(
            database,
            engine,
            session,
            client,
            ::destroyEverythingLocal,
            backupClient,
            { (keys.awaiters as ByteArray).copyOf() },
            { guard.status(System.currentTimeMillis()).wipeEnabled },
            inviteTicketPin,
            attachmentClient,
            attachmentCacheDir,
            graphGuard,
            features,
            { System.currentTimeMillis() },
            database,
            KeyringSpiritModeAccess { keyManager.spiritKeyring() },
        )
        spiritKeys = KeyringPhoneKeys(
            { keyManager.spiritKeyring() },
            Result(keyManager.context, keyManager.namespace),
        )
        // `live` is built from the finished messenger; lock and destroyEverythingLocal later close
        // its connections and cancel its scope.
        live = Dispatcher(messenger)

        // Avatar studio: only when both the endpoint and a decodable enrollment pin are configured.
        val publishPhoto: suspend () -> Unit = { messenger.publishProfilePhoto() }
        val avatarUrl = config.avatarUrl
        val avatarEnrollSpki = config.avatarEnrollSpki
        // runCatching turns a malformed pin into null, which disables the avatar studio instead of
        // failing the graph. A configured URL with no pin also gives null.
        features.avatarStudio = if (avatarUrl != null && avatarEnrollSpki != null) {
            runCatching { Base64.getDecoder().decode(avatarEnrollSpki) }.getOrNull()?.let { pin ->
                PhoneAvatarStudio(avatarUrl, pin, database, secretCopy, publishPhoto, messenger, features.backupChanged)
            }
        } else {
            null
        }

        // Gallery: the client exists only when both the endpoint and a decodable pin are configured.
        val galleryConfig = features.config
        val galleryUrl = galleryConfig.galleryUrl
        val galleryPin = galleryConfig.galleryEnrollSpki?.let {
            runCatching { Base64.getDecoder().decode(it) }.getOrNull()
        }
        val galleryClient = if (galleryUrl != null && galleryPin != null) {
            GalleryClient(ReadCapability(galleryUrl, 8))
        } else {
            null
        }
        // The gallery is always constructed, with a null client when its URL or pin is missing.
        // Messenger only sees it when the Gallery switch is on.
        features.gallery = PhoneGallery(
            galleryClient,
            galleryPin,
            features.database,
            features.backup,
            features.stateKey,
            Result(messenger, features),
            // A gallery change marks the backup out of date and reaches the contacts at once.
            { features.backupChanged(); messenger.shareSoon() },
            KeyringSpiritModeAccess(features.keyring),
        )
        if (features.on.contains(FeatureSwitches.Feature.Gallery)) {
            messenger.gallery = features.gallery
        }

        // Calls need three things: the Calls switch, both callsUrl and callTokenSpki, and a pin
        // that decodes. If any is missing, call wiring is skipped without error and
        // messenger.callEvents is left unset.
        if (features.on.contains(FeatureSwitches.Feature.Calls)) {
            val callsConfig = features.config
            val refreshLive: suspend () -> Unit = { live.refresh() }
            val wakeLive = { live.wake() }
            val callsUrl = callsConfig.callsUrl
            val callTokenSpki = callsConfig.callTokenSpki
            if (callsUrl != null && callTokenSpki != null) {
                val callTokenPin = runCatching { Base64.getDecoder().decode(callTokenSpki) }.getOrNull()
                if (callTokenPin != null) {
                    val callContext = features.context.applicationContext
                    // One process-wide coordinator, created once under the Calls lock.
                    val coordinator = Calls.coordinator ?: synchronized(Calls) {
                        Calls.coordinator ?: run {
                            // With a SupervisorJob, a failing child coroutine does not cancel the
                            // coordinator's scope or its other children.
                            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
                            val audioContext = callContext.applicationContext
                            val audio = Configuration()
                            audio.executor = audioContext
                            audio.taskExecutor = audioContext.getSystemService(AudioManager::class.java)
                            CallCoordinator(
                                scope,
                                audio,
                                {
                                    // The permission is checked each time the lambda runs, so
                                    // grants or revocations made after construction are seen.
                                    callContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                        PackageManager.PERMISSION_GRANTED
                                },
                                { callsUrl },
                                { URI(callsUrl).host },
                                {
                                    // The camera permission is also read at call time rather than
                                    // captured once.
                                    callContext.checkSelfPermission(Manifest.permission.CAMERA) ==
                                        PackageManager.PERMISSION_GRANTED
                                },
                                { System.currentTimeMillis() },
                            ).also {
                                // The coordinator is published inside the lock, so a thread that
                                // then takes the lock sees it and does not build another.
                                Calls.coordinator = it
                                MathKt.events = PinGuard(it, 24)
                            }
                        }
                    }
                    // Every graph installs its own MessengerCalls, replacing the previous one; the
                    // most recently built graph wins. lock and destroyEverythingLocal undo this
                    // only when the installed messaging belongs to their messenger.
                    val calls = MessengerCalls(messenger, callTokenPin, refreshLive, wakeLive)
                    coordinator.messaging = calls
                    // messagingChanged runs as a coroutine on the coordinator's main-thread scope,
                    // not inline in the constructor.
                    coordinator.scope.launch { coordinator.messagingChanged(calls) }
                    messenger.callEvents = { contactId, message, now -> coordinator.onCallEvent(contactId, message, now) }
                }
            }
        }

        // chatLock is assigned last because it needs chatLockSession and the finished messenger.
        // Its trailing lambda runs graphWarmup on this graph.
        chatLock = NodeChain(
            database,
            chatLockKeys,
            chatGuard,
            chatLockSession,
            messenger,
            LocalKeyManager::tunePinParams,
        ) { graphWarmup(this) }

        // Rows already past expiry are purged at open, measured against the clock at construction.
        database.purgeExpired(System.currentTimeMillis())

        // Only the graph whose dbName is relay.db reconciles spirit-key recovery and key
        // invalidation.
        if (dbName == "relay.db") {
            // A pending spirit-key recovery is committed only when its tag matches the stored backup key.
            try {
                // The tag is the SHA-256 of "spirit-backup-tag-v1|" plus the backup key locator.
                // No pending tag means nothing changes. A pending tag equal to the backup tag is
                // committed. A pending tag with no stored backup keys, or with a different tag, is
                // discarded.
                val keyring = keyManager.spiritKeyring()
                val pendingTag = keyring.pendingRecoveryTag()
                val backupKeys = messenger.store.backupKeys()
                val backupTag = if (backupKeys == null) {
                    null
                } else {
                    // use closes the cipher once the locator digest is computed.
                    messenger.cipherFrom(backupKeys).use { cipher ->
                        val locator = cipher.key.locator()
                        MessageDigest.getInstance("SHA-256")
                            .digest("spirit-backup-tag-v1|$locator".toByteArray(Charsets.UTF_8))
                    }
                }
                if (pendingTag != null) {
                    // MessageDigest.isEqual compares the digests in time that does not depend on
                    // where they differ.
                    if (backupTag != null && MessageDigest.isEqual(pendingTag, backupTag)) {
                        keyring.commitPendingRecovery()
                    } else {
                        keyring.discardPendingRecovery()
                    }
                }
            } catch (ignored: Throwable) {
            }
            // This block has its own try, so a failure during recovery reconciliation above does
            // not skip the invalidation check. Throwables here are caught and construction
            // continues.
            try {
                val keyring = keyManager.spiritKeyring()
                val sessions = SpiritModeRuntime.sessions
                // An exception from isKeyInvalidated counts as not invalidated.
                val invalidated = try {
                    keyring.isKeyInvalidated()
                } catch (ignored: Exception) {
                    false
                }
                // onKeyInvalidated is skipped when sessions already require recovery, so it is not
                // triggered twice.
                if (invalidated && sessions.state != SpiritSessionState.RECOVERY_REQUIRED) {
                    sessions.onKeyInvalidated()
                }
            } catch (ignored: Throwable) {
            }
        }
    }

    /** Deletes this identity's local database, attachment files, keys and lock state. */
    fun destroyEverythingLocal() {
        val context = appContext
        // The two-argument remove deletes the entry only while it still maps to this graph, so a
        // newer graph registered under the same name stays.
        instances.remove(dbName, this)
        messenger.callEvents = null
        // The shared coordinator is detached only if its messaging wraps this messenger; another
        // graph's call wiring is left alone.
        Calls.coordinator?.let { coordinator ->
            if (coordinator.messaging?.messenger === messenger) {
                coordinator.messaging = null
                coordinator.scope.launch { coordinator.messagingChanged(null) }
            }
        }
        (live.runningAsyncCalls as LiveSockets).closeAll()
        (live.readyAsyncCalls as CoroutineScope).cancel()
        // The BackgroundDelivery wipe applies only to the relay.db graph, matching the reconcile
        // done in graphWarmup.
        if (dbName == "relay.db") BackgroundDelivery.wipe(context)
        // A failure to close is ignored so that file and key deletion still go ahead.
        try {
            database.close()
        } catch (ignored: Throwable) {
        }
        // Context.deleteDatabase removes the database file together with its journal files.
        context.deleteDatabase(dbName)
        // This is the per-database attachment directory created in init.
        File(context.noBackupFilesDir, "attachments-$dbName").deleteRecursively()
        keyManager.destroy()
        // The fingerprint copy of the keys goes with them, as the wrong-PIN wipe destroys it.
        BiometricKeys(context, keyManager.namespace).destroy()
        guard.reset()
        chatLockSession.clear()
        chatLockKeys.destroy()
        chatGuard.reset()
        // In-memory keys are wiped last, after every stored key, guard and lock state has been
        // cleared.
        keys.wipe()
    }

    /** Closes this graph's sessions and database and wipes its in-memory keys; stored data stays. */
    fun lock() {
        // The spirit session is closed first, while the database and keys are still usable.
        messenger.spiritSessionClosed()
        // Same teardown as destroyEverythingLocal, but nothing on disk is deleted and the key
        // manager and guards are kept, so the account can be reopened with a new graph.
        instances.remove(dbName, this)
        messenger.callEvents = null
        Calls.coordinator?.let { coordinator ->
            if (coordinator.messaging?.messenger === messenger) {
                coordinator.messaging = null
                coordinator.scope.launch { coordinator.messagingChanged(null) }
            }
        }
        (live.runningAsyncCalls as LiveSockets).closeAll()
        (live.readyAsyncCalls as CoroutineScope).cancel()
        chatLockSession.clear()
        // A close failure is ignored so the key wipe still runs.
        try {
            database.close()
        } catch (ignored: Throwable) {
        }
        keys.wipe()
    }

    companion object {
        @JvmField
        val instances = ConcurrentHashMap<String, AppGraph>()

        /**
         * Returns the graph that open last registered for this account, or null.
         */
        @JvmStatic
        fun current(accountId: String): AppGraph? = instances[accountId]

        /**
         * Synchronising on the companion keeps two opens for one account from interleaving. The new graph
         * replaces the old entry in AppGraph.instances, which current reads.
         */
        fun open(
            context: Context,
            config: AppConfig,
            keyManager: LocalKeyManager,
            latch: Latch,
            pinGuard: PinGuard,
            accountId: String,
            chatLockKeys: ChatLockKeys = ChatLockKeys(context, ""),
            chatLockGuard: PinGuard = PinGuard(context, "chatlock")
        ): AppGraph = synchronized(this) {
            // The graph previously open for this account is locked before it is replaced.
            instances[accountId]?.lock()
            AppGraph(context, config, keyManager, latch, pinGuard, accountId, chatLockKeys, chatLockGuard)
                .also { instances[accountId] = it }
        }
    }
}
