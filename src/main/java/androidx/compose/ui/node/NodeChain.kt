/*
 * The app's chat-lock manager (the optimizer left it under a Compose class name, with Compose
 * field names): the chat PIN's key file (layoutNode), the open chat-lock session
 * (innerCoordinator), the messenger whose chats it locks (outerCoordinator) and a change ticker
 * (cachedDiffer) the chat lists reload on. Opening goes through the PIN guard's attempt count; a
 * successful open warms the graph up again. The lock's public key is the database's chat_lock
 * setting (what locking a chat seals to); its secret lives in the key file under the chat PIN.
 */
package androidx.compose.ui.node

import app.relay.crypto.PinLayer
import app.relay.crypto.native_.Relay_cryptoKt.chatLockGenerate
import app.relay.storage.ChatLockDamagedException
import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager.PinParams
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import app.relay.storage.WrongPinException
import app.spirit.messenger.data.ChatLockSession
import app.spirit.messenger.data.ChatPinResult
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.StoreClosedException
import app.spirit.messenger.data.chatLockManagerStatus
import app.spirit.messenger.data.openSessionRequired
import app.spirit.messenger.data.setPinRequired
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.security.MessageDigest
import java.util.Base64

class NodeChain(
    val database: SecureDatabase,
    val layoutNode: ChatLockKeys,
    val guard: PinGuard,
    val innerCoordinator: ChatLockSession,
    val outerCoordinator: Messenger,
    val pinParams: () -> PinParams,
    val warmup: suspend () -> Unit,
) {
    private val ticker = MutableStateFlow(0L)

    /** Ticks on every lock, unlock and open; the chat lists reload on it. */
    val cachedDiffer: StateFlow<Long> = ticker
    val changes: StateFlow<Long> get() = ticker

    val keys: ChatLockKeys get() = layoutNode
    val session: ChatLockSession get() = innerCoordinator
    val messenger: Messenger get() = outerCoordinator

    /** The ids of the chats locked now. */
    val lockedChannelIds: Set<String>
        get() = database.contacts().filter { it.locked }.mapTo(LinkedHashSet()) { it.contactId }

    fun changed() = ticker.update { it + 1 }

    suspend fun status() = chatLockManagerStatus(this)

    suspend fun lockChat(contactId: String) = setPinRequired(this, contactId)

    suspend fun unlockChat(contactId: String) = openSessionRequired(this, contactId)

    /** Opens the chat lock with [pin]; without a stored lock there is nothing to open. */
    suspend fun open(pin: CharArray): ChatPinResult {
        val sealed = messenger.chatLockBlob() ?: return ChatPinResult.NoLock
        return attempt { unseal(pin, sealed) }
    }

    /**
     * Runs [block] as one counted PIN attempt: a lockout gives Wait, a wrong PIN Wrong (or, once
     * the panic wipe is earned, destroys the chat-lock keys and gives Destroyed), a key file that
     * opens but does not match the lock gives Damaged. A success clears the count, ticks and warms
     * the graph up.
     */
    suspend fun attempt(block: suspend () -> ChatPinResult): ChatPinResult {
        val wait = guard.beginAttempt(System.currentTimeMillis())
        if (wait > 0) return ChatPinResult.Wait(wait)
        val result = try {
            block()
        } catch (e: WrongPinException) {
            if (guard.mustWipe()) {
                session.clear()
                keys.destroy()
                guard.reset()
                changed()
                return ChatPinResult.Destroyed
            }
            val status = guard.status(System.currentTimeMillis())
            return ChatPinResult.Wrong(status.waitMs, (WIPE_AFTER - status.failures).coerceAtLeast(0))
        } catch (e: ChatLockDamagedException) {
            return ChatPinResult.Damaged
        }
        guard.succeeded()
        changed()
        runCatching { warmup() }
        return result
    }

    /** Opens the lock data with the pin and keeps a copy of the secret in the session. */
    suspend fun unseal(pin: CharArray, sealed: ByteArray): ChatPinResult {
        val secret = keys.open(pin, sealed)
        try {
            session.clear()
            session.secret = secret.copyOf()
        } finally {
            secret.fill(0)
        }
        return ChatPinResult.Ok
    }

    /**
     * Whether locked chats stay out of the chat list; they do unless turned off. Read after the graph
     * locked (its store closed), it ends the reload as Messenger.work does.
     */
    val hidden: Boolean
        get() = try {
            database.setting(HIDDEN) != "0"
        } catch (e: IllegalStateException) {
            if (database.db.isOpen) throw e
            throw StoreClosedException("the encrypted store was closed", 0).apply { initCause(e) }
        }

    /**
     * Sets the chat PIN. The first time a new lock key pair is made and its public key stored; a
     * change opens the key file with [old] (a wrong one throws WrongPinException) and seals the
     * same secret under [new]. Either way the session holds the secret afterwards.
     */
    suspend fun setPin(old: CharArray?, new: CharArray) {
        val stored = messenger.chatLockBlob()?.takeIf { keys.exists() }
        val public: ByteArray
        val secret: ByteArray
        if (stored != null) {
            secret = keys.open(old ?: throw WrongPinException(), stored)
            public = stored
        } else {
            val pair = chatLockGenerate()
            secret = pair.secretKey
            public = pair.publicKey
        }
        try {
            val sealed = PinLayer.seal(new, pinParams(), secret + MessageDigest.getInstance("SHA-256").digest(public))
            keys.write(sealed, if (stored != null) keys.keystoreKey() else keys.generateKeystoreKey())
            database.saveSetting(LOCK, Base64.getEncoder().encodeToString(public))
            session.clear()
            session.secret = secret.copyOf()
        } finally {
            secret.fill(0)
        }
        changed()
    }

    suspend fun setHidden(hidden: Boolean) {
        database.saveSetting(HIDDEN, if (hidden) "1" else "0")
        changed()
    }

    /** Removes the lock: every locked chat is opened first (which needs the open session). */
    suspend fun remove() {
        for (contactId in lockedChannelIds) unlockChat(contactId)
        keys.destroy()
        database.saveSetting(LOCK, null)
        session.clear()
        changed()
    }

    private companion object {
        const val LOCK = "chat_lock"
        const val HIDDEN = "chat_lock_hidden"

        /** PinGuard's panic-wipe threshold: the tenth wrong PIN in a row. */
        const val WIPE_AFTER = 10
    }
}
