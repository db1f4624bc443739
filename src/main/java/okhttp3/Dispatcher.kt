/*
 * The app's live-delivery manager, its crypto account wrapper and a pending contact request (the
 * optimizer merged them into OkHttp's Dispatcher name, with the Dispatcher's field names):
 * - Dispatcher(messenger) (LiveDelivery.kt): keeps one live stream socket open per mailbox the
 *   messenger wants hot (runningAsyncCalls holds the LiveSockets, readyAsyncCalls their coroutine
 *   scope); refresh reconciles the sockets with LiveMailboxes, wake does that in the background.
 * - Dispatcher(account): a fresh crypto account for one order or enquiry, its identity keys in
 *   runningSyncCalls (Ed25519) and runningAsyncCalls (Curve25519).
 * - Dispatcher(): the client's request limits.
 * - Dispatcher(localId, claimedKey, request, session): an incoming contact request whose sender
 *   could not be verified yet (VerificationDeferredException carries it; Request.verify retries).
 */
package okhttp3

import app.relay.crypto.SessionHandle
import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoSession
import app.relay.crypto.native_.PreKeyBundle
import app.spirit.identity.ContactMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Dispatcher {
    var maxRequests = 64
    var maxRequestsPerHost = 5

    var runningSyncCalls: Any? = null
    var runningAsyncCalls: Any? = null
    var readyAsyncCalls: Any? = null

    private var reconcile: (suspend () -> Unit)? = null
    private var account: CryptoAccount? = null

    /** The pending request's local id (its session's name), the sender's key, message and session. */
    var transportSenderDeviceId: String = ""
    var replyMailboxPublicKey: String? = null
    var inner: ContactMessage? = null
    var session: SessionHandle? = null

    constructor()

    /** Live delivery: [sockets] run in [scope]; [reconcile] brings them in line with the wanted mailboxes. */
    internal constructor(scope: CoroutineScope, sockets: Any, reconcile: suspend () -> Unit) {
        readyAsyncCalls = scope
        runningAsyncCalls = sockets
        this.reconcile = reconcile
    }

    constructor(account: CryptoAccount) {
        this.account = account
        val identity = account.publicIdentity()
        runningSyncCalls = identity.ed25519
        runningAsyncCalls = identity.curve25519
    }

    constructor(localId: String, claimedKey: String, request: ContactMessage.Request, session: SessionHandle) {
        transportSenderDeviceId = localId
        replyMailboxPublicKey = claimedKey
        inner = request
        this.session = session
    }

    /**
     * Opens a stream socket for each mailbox the messenger wants live and closes the others; each
     * frame goes to the messenger, which acknowledges a message on the same socket once stored.
     */
    suspend fun refresh() {
        // One at a time: a refresh that read an older list must not close what a newer one opened.
        refreshing.withLock { (reconcile ?: return)() }
    }

    private val refreshing = Mutex()

    /** Refreshes the sockets in the background, e.g. after a push wakeup or a call event. */
    fun wake() {
        val scope = readyAsyncCalls as? CoroutineScope ?: return
        scope.launch { runCatching { refresh() } }
    }

    fun sign(data: ByteArray): String = checkNotNull(account).signIdentityRequest(data)

    fun startSession(bundle: PreKeyBundle, theirKey: String): CryptoSession = checkNotNull(account).startSession(bundle, theirKey)

    fun export(key: ByteArray): String = checkNotNull(account).exportState(key)
}
