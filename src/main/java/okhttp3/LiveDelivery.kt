/*
 * Builds the live-delivery role of okhttp3.Dispatcher for a messenger (AppGraph calls it as
 * Dispatcher(messenger)): a LiveSockets on the messenger's relay in its own scope, reconciled with
 * LiveMailboxes on each refresh.
 */
package okhttp3

import app.spirit.messenger.data.LiveMailboxes
import app.spirit.messenger.data.LiveSockets
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.handleLiveFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** Contacts kept live besides the intro box and a call in progress. */
private const val MAX_LIVE = 20

fun Dispatcher(messenger: Messenger): Dispatcher {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val sockets = LiveSockets(scope, messenger.relay.relayUrl ?: "")
    return Dispatcher(scope, sockets) {
        val boxes = withContext(Dispatchers.IO) { LiveMailboxes(messenger, MAX_LIVE)() }
        val live = LinkedHashMap<String, Pair<String, String>>()
        for ((key, box) in boxes) live[key] = "/v1/mailboxes/${box.id.value}/stream" to box.read.token
        sockets.keep(live) { key, frame, reply -> messenger.handleLiveFrame(key, frame, reply) }
    }
}
