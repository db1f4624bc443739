/*
 * Turns one live-stream frame into an event and acts on its type: messages are acknowledged only
 * after they are stored, acked ids are dismissed inside work, and other events are ignored.
 */
package app.spirit.messenger.data

import app.relay.network.Json
import app.relay.network.StreamEvent


/** Handles one frame of the live stream: a delivered message is stored and, once
 *  stored, acknowledged through [function]; an acked message is dismissed. */
internal suspend fun Messenger.handleLiveFrame(
    accountId: String, frame: String, function: (String) -> Unit,
) {
    when (val event = StreamEvent.parse(frame)) {
        is StreamEvent.Message -> {
            // The ack waits for receiveLive to return true, so a false result sends nothing.
            if (receiveLive(accountId, event.envelope)) {
                val id: String = event.envelope.native_.id()
                Json.safe(id)
                function("""{"type":"ack","id":"$id"}""")
            }
        }
        is StreamEvent.Acked -> work { ackMessage(event.id) }
        else -> {}
    }
}
