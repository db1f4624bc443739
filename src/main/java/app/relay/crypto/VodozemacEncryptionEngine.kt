/*
 * Keeps a native crypto account and per-contact sessions, restoring each lazily from the encrypted
 * database and saving its exported state back after every change. Public methods hold `lock` and
 * reach state through `account()` or `session()`, which check the in-memory cache first and
 * otherwise restore stored state using a copy of a fresh storage key that is zeroed in `finally`.
 * Native errors are turned into `CryptoFailure` reasons by `guarded`. Until `createIdentity` has
 * stored an identity, any method that needs the account fails with NoIdentity.
 */
package app.relay.crypto

import android.content.ContentValues
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.CryptoSession
import app.relay.crypto.native_.Relay_cryptoKt.contactFingerprint
import app.relay.crypto.native_.Relay_cryptoKt.maxPayloadBytes
import app.relay.storage.SecureDatabase
import java.util.concurrent.ConcurrentHashMap
import net.zetetic.database.sqlcipher.SQLiteDatabase

/** Engine backed by the native vodozemac bindings. */
class VodozemacEncryptionEngine(
    internal val store: SecureDatabase,
    private val keys: StorageKeys,
) : EncryptionEngine {

    /**
     * Serializes the public operations so that changing native state and persisting it are never
     * interleaved between threads.
     */
    internal val lock = Any()
    /**
     * Restored sessions keyed by contact id, filled by `session()`, `establishOutboundSession` and
     * `receiveSessionSetup`; nothing here removes entries.
     */
    private val sessions = ConcurrentHashMap<String, CryptoSession>()
    /**
     * Null until `createIdentity` sets it or `account()` first restores it; only touched under
     * `lock`.
     */
    internal var account: CryptoAccount? = null

    init {
        // Calls into the native bindings once at construction; the result is unused.
        maxPayloadBytes()
    }

    /**
     * Returns the cached account or restores it from the stored identity, throwing NoIdentity if
     * none is stored. The cache is set only when restore succeeds, while the key is zeroed either
     * way.
     */
    internal fun account(): CryptoAccount {
        account?.let { return it }
        val state = store.loadIdentity() ?: throw CryptoFailure(CryptoFailure.Reason.NoIdentity)
        val key = keys.serialStorageKey()
        try {
            return guarded { CryptoAccount.restore(state, key.copyOf()) }.also { account = it }
        } finally {
            key.fill(0)
        }
    }

    /**
     * Cache hit returns at once; otherwise the stored state for that contact is restored and
     * cached, and NoSession is thrown when nothing is stored.
     */
    private fun session(handle: SessionHandle): CryptoSession {
        sessions[handle.contactId]?.let { return it }
        val state = store.loadSession(handle.contactId)
            ?: throw CryptoFailure(CryptoFailure.Reason.NoSession)
        val key = keys.serialStorageKey()
        return (try {
            guarded { CryptoSession.restore(state, key.copyOf()) }
        } finally {
            key.fill(0)
        }).also { sessions[handle.contactId] = it }
    }

    /**
     * Always writes id 1, so CONFLICT_REPLACE overwrites the single identity row instead of adding
     * another.
     */
    internal fun persistAccount(account: CryptoAccount) {
        val key = keys.serialStorageKey()
        val state = try {
            guarded { account.exportState(key.copyOf()) }
        } finally {
            key.fill(0)
        }
        val values = ContentValues()
        values.put("id", 1)
        values.put("state", state)
        store.db.insertWithOnConflict("crypto_identity", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * With CONFLICT_REPLACE, a row clashing with an existing one on a unique constraint is
     * replaced rather than causing an error.
     */
    private fun persistSession(contactId: String, session: CryptoSession) {
        val key = keys.serialStorageKey()
        val state = try {
            guarded { session.exportState(key.copyOf()) }
        } finally {
            key.fill(0)
        }
        val values = ContentValues()
        values.put("contact_id", contactId)
        values.put("state", state)
        store.db.insertWithOnConflict("crypto_session", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Needs neither the account nor `lock`; it only derives a fingerprint from the two given keys.
     */
    override fun contactIdentity(ed25519: String, curve25519: String): PublicIdentity =
        PublicIdentity(ed25519, curve25519, guarded { contactFingerprint(ed25519, curve25519) })

    override fun createIdentity(): PublicIdentity = synchronized(lock) {
        // Checks the database rather than the cache and throws IllegalStateException if an
        // identity is already stored.
        check(store.loadIdentity() == null) { "identity already exists" }
        val account = CryptoAccount.generate()
        // Persisted before the field is set, so a failed write leaves `this.account` unchanged.
        persistAccount(account)
        this.account = account
        val identity = guarded { account.publicIdentity() }
        PublicIdentity(identity.ed25519, identity.curve25519, identity.fingerprint)
    }

    override fun publicIdentity(): PublicIdentity = synchronized(lock) {
        val identity = guarded { account().publicIdentity() }
        PublicIdentity(identity.ed25519, identity.curve25519, identity.fingerprint)
    }

    override fun signIdentityRequest(request: ByteArray): String = synchronized(lock) {
        // The native call gets a copy of the request, not the caller's array.
        guarded { account().signIdentityRequest(request.copyOf()) }
    }

    override fun establishOutboundSession(keys: ContactKeys, bundle: PreKeyBundle): SessionHandle =
        synchronized(lock) {
            // A bundle whose curve25519 key differs from the contact's throws
            // IllegalArgumentException before any native work.
            require(bundle.curve25519 == keys.curve25519) { "bundle does not belong to this contact" }
            val binding = guarded {
                account().startSession(
                    app.relay.crypto.native_.PreKeyBundle(
                        bundle.ed25519,
                        bundle.curve25519,
                        bundle.oneTimeKey,
                        bundle.isFallback,
                        bundle.signature,
                    ),
                    keys.ed25519,
                )
            }
            // Stored state is written before the cache, and both replace any earlier session for
            // this contact.
            persistSession(keys.contactId, binding)
            sessions[keys.contactId] = binding
            SessionHandle(keys.contactId)
        }

    override fun receiveSessionSetup(keys: ContactKeys, envelope: ReceivedEnvelope): SessionSetupResult =
        synchronized(lock) {
            val account = account()
            val accepted = guarded { account.acceptSession(envelope.native_, keys.curve25519) }
            // The account is saved again after accepting, alongside the new session.
            persistAccount(account)
            persistSession(keys.contactId, accepted.session)
            sessions[keys.contactId] = accepted.session
            SessionSetupResult(SessionHandle(keys.contactId), PlainMessage(accepted.payload))
                .also { accepted.payload.fill(0) }
        }

    override fun existingSession(contactId: String): SessionHandle = synchronized(lock) {
        // Checks the cache, then the store, without restoring; the handle holds only the contact
        // id, and a later `encrypt` restores the session.
        if (!sessions.containsKey(contactId) && store.loadSession(contactId) == null) {
            throw CryptoFailure(CryptoFailure.Reason.NoSession)
        }
        SessionHandle(contactId)
    }

    override fun encrypt(handle: SessionHandle, message: PlainMessage): EncryptedEnvelope =
        synchronized(lock) {
            val session = session(handle)
            val envelope = guarded { session.encrypt(message.data.copyOf()) }
            try {
                // Persist the updated session state before returning the envelope.
                persistSession(handle.contactId, session)
                // The id and body are read before `close()` releases the native envelope.
                EncryptedEnvelope(envelope.id(), envelope.body())
            } finally {
                envelope.close()
            }
        }

    /** Opens [envelope] with the contact's existing session and saves the advanced session state. */
    fun decrypt(handle: SessionHandle, envelope: ReceivedEnvelope): PlainMessage = synchronized(lock) {
        val session = session(handle)
        val data = guarded { session.decrypt(envelope.native_) }
        persistSession(handle.contactId, session)
        PlainMessage(data).also { data.fill(0) }
    }

    /** Runs a native call, turning its errors into [CryptoFailure]. */
    private inline fun <T> guarded(block: () -> T): T = try {
        block()
    } catch (error: CryptoException) {
        throw error.toSafe()
    }

    /**
     * Maps each native error variant one-to-one onto a reason; because the `when` has no else
     * branch, it must cover every variant.
     */
    private fun CryptoException.toSafe() = when (this) {
        is CryptoException.InvalidInput -> CryptoFailure.Reason.InvalidInput
        is CryptoException.MessageTooLarge -> CryptoFailure.Reason.MessageTooLarge
        is CryptoException.BadSignature -> CryptoFailure.Reason.BadSignature
        is CryptoException.IdentityMismatch -> CryptoFailure.Reason.IdentityMismatch
        is CryptoException.SessionSetupFailed -> CryptoFailure.Reason.SessionSetupFailed
        is CryptoException.EncryptionFailed -> CryptoFailure.Reason.EncryptionFailed
        is CryptoException.DecryptionFailed -> CryptoFailure.Reason.DecryptionFailed
        is CryptoException.EnvelopeMismatch -> CryptoFailure.Reason.EnvelopeMismatch
        is CryptoException.StateUnreadable -> CryptoFailure.Reason.StateUnreadable
    }.let(::CryptoFailure)
}
