/*
 * Replaces the account's intro mailbox with a freshly created one. The new mailbox's id and tokens
 * are saved to the account before the directory is updated. Only after publishing succeeds is the
 * backup marked out of date and the old mailbox retired.
 */
package app.spirit.messenger.data

import app.spirit.identity.IntroMailbox

internal suspend fun Messenger.rotateIntroMailbox() {
    val me = me()
    val now = clock()
    val created = try {
        relay.createMailbox()
    } catch (e: Exception) {
        throw UserFacingException(Messenger.networkMessage(e), null)
    }
    // Read before the account is saved, so it still names the previous mailbox.
    val oldInbox = Messenger.introInbox(me)
    val inbound = created.inbound
    store.saveAccount(
        me.copy(
            introMailboxId = inbound.id.value,
            introRead = inbound.read.token,
            introAdmin = inbound.admin.token,
        ),
    )
    try {
        directory.replaceIntroMailbox(
            me.username,
            IntroMailbox(created.inbound.id, created.writeForContact),
        )
    } catch (e: Exception) {
        // Restore the previous account and drop the new mailbox that was never published.
        store.saveAccount(me)
        runCatching { relay.destroy(created.inbound) }
        throw UserFacingException(Messenger.networkMessage(e), null)
    }
    backupOutOfDate()
    // Drain what is still waiting in the old intro mailbox before removing it.
    pull("intro", oldInbox, now)
    for (envelope in store.pendingEnvelopes()) {
        process(envelope, now)
    }
    // A failure to destroy the old mailbox is ignored, so the rotation still completes.
    runCatching { relay.destroy(oldInbox) }
    changed()
}
