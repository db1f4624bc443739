/*
 * Runs best-effort relay cleanup across every inbox the account owns. Each function gathers the
 * intro inbox and one inbound inbox per contact, then makes one call per inbox. It does nothing
 * when there is no relay session or no account.
 */
package app.spirit.messenger.data

import java.util.concurrent.CancellationException

// Clears the wake route on every owned inbox (the intro inbox plus
// each contact's). Best-effort: failures other than cancellation are
// ignored.
internal suspend fun Messenger.clearWakeRoutes() {
    val session = relay ?: return
    val account = store.account() ?: return
    val inboxes = buildList {
        add(Messenger.introInbox(account))
        for (contact in store.contacts()) add(Messenger.inbound(contact))
    }
    // Cancellation is rethrown so the coroutine still stops; any other failure on one inbox
    // doesn't keep the loop from reaching the rest.
    for (inbox in inboxes) {
        try {
            session.clearWakeRoute(inbox)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best-effort.
        }
    }
}

// Revokes the peek token on every owned inbox. Best-effort, like
// `clearWakeRoutes`.
internal suspend fun Messenger.revokePeekTokens() {
    val session = relay ?: return
    val account = store.account() ?: return
    val inboxes = buildList {
        add(Messenger.introInbox(account))
        for (contact in store.contacts()) add(Messenger.inbound(contact))
    }
    for (inbox in inboxes) {
        try {
            session.revokePeekToken(inbox)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best-effort.
        }
    }
}
