/*
 * Builds a map from mailbox id to a peek token for each notifying box whose id is not already in
 * have, requesting each token through the relay, and leaves out boxes whose request throws.
 */
package app.spirit.messenger.data

import java.util.concurrent.CancellationException

/** [Messenger.issuePeekTokens]: [Messenger.notifyingBoxes] not already in `have`, [app.relay.crypto.OrderSession.issuePeekToken] for each. */
class IssuePeekTokens(private val messenger: Messenger, private val have: Set<String>) {
    suspend operator fun invoke(): Map<String, Any?> {
        // Without a relay, no token is requested and the map is empty.
        val ws = messenger.relay
            ?: return emptyMap()
        // Only boxes whose keys aren't already in `have`.
        return messenger.notifyingBoxes()
            .filter { it.id.value !in have }
            .mapNotNull { box ->
                try {
                    // If two boxes share an id, toMap keeps the later token.
                    box.id.value to ws.issuePeekToken(box)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the catch-all below cannot swallow a cancelled
                    // coroutine.
                    throw e
                } catch (_: Exception) {
                    null // a box that fails is left out
                }
            }.toMap()
    }
}
