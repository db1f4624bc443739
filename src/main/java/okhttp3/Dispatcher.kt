/*
 * The app's live-delivery manager and its crypto account wrapper (the optimizer merged both into
 * OkHttp's Dispatcher name, with the Dispatcher's field names):
 * - Dispatcher(messenger): keeps one live stream socket open per mailbox the messenger wants hot
 *   (runningAsyncCalls holds the LiveSockets, readyAsyncCalls their coroutine scope); refresh
 *   reconciles the sockets with LiveMailboxes, wake does that in the background.
 * - Dispatcher(account): a fresh crypto account for one order or enquiry, its identity keys in
 *   runningSyncCalls (Ed25519) and runningAsyncCalls (Curve25519).
 * - Dispatcher(): the client's request limits.
 */
package okhttp3

import app.relay.crypto.native_.CryptoAccount
import app.relay.crypto.native_.CryptoSession
import app.relay.crypto.native_.PreKeyBundle
import app.spirit.messenger.data.LiveMailboxes
import app.spirit.messenger.data.LiveSockets
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.handleLiveFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Dispatcher {
    var maxRequests = 64
    var maxRequestsPerHost = 5

    var runningSyncCalls: Any? = null
    var runningAsyncCalls: Any? = null
    var readyAsyncCalls: Any? = null

    private var messenger: Messenger? = null
    private var account: CryptoAccount? = null

    constructor()

    constructor(messenger: Messenger) {
        this.messenger = messenger
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        readyAsyncCalls = scope
        runningAsyncCalls = LiveSockets(scope, messenger.relay.relayUrl ?: "")
    }

    constructor(account: CryptoAccount) {
        this.account = account
        val identity = account.publicIdentity()
        runningSyncCalls = identity.ed25519
        runningAsyncCalls = identity.curve25519
    }

    /**
     * Opens a stream socket for each mailbox LiveMailboxes lists and closes the others; each
     * frame goes to the messenger, which acknowledges a message on the same socket once stored.
     */
    suspend fun refresh() {
        val messenger = messenger ?: return
        val sockets = runningAsyncCalls as LiveSockets
        val boxes = withContext(Dispatchers.IO) { LiveMailboxes(messenger, MAX_LIVE)() }
        val live = LinkedHashMap<String, Pair<String, String>>()
        for ((key, box) in boxes) live[key] = "/v1/mailboxes/${box.id.value}/stream" to box.read.token
        sockets.keep(live) { key, frame, reply -> messenger.handleLiveFrame(key, frame, reply) }
    }

    /** Refreshes the sockets in the background, e.g. after a push wakeup or a call event. */
    fun wake() {
        val scope = readyAsyncCalls as? CoroutineScope ?: return
        scope.launch { runCatching { refresh() } }
    }

    fun sign(data: ByteArray): String = checkNotNull(account).signIdentityRequest(data)

    fun startSession(bundle: PreKeyBundle, theirKey: String): CryptoSession = checkNotNull(account).startSession(bundle, theirKey)

    fun export(key: ByteArray): String = checkNotNull(account).exportState(key)

    private companion object {
        /** Contacts kept live besides the intro box and a call in progress. */
        const val MAX_LIVE = 20
    }
}
