/*
 * Lists the mailboxes to keep live: the intro inbox first, then the inbound mailboxes of the most
 * recently messaged contacts up to max, plus the current call contact when it falls outside that
 * cut.
 */
package app.spirit.messenger.data

import app.spirit.messenger.data.Messenger.LiveMailbox

/**
 * The mailboxes to keep hot: the intro box, then every contact's inbound.
 * Blocked and locked contacts are excluded; the current [Messenger.callContact] is force-included (when
 * eligible — not blocked or locked). The cap drops the least-recently-messaged contacts.
 */
class LiveMailboxes(private val messenger: Messenger, private val max: Int) {
    operator fun invoke(): List<LiveMailbox> {
        // With no account, the result is empty and does not even include the intro box.
        val account = messenger.store.account()
            ?: return emptyList()
        val latest = messenger.store.latestMessages()
        // A contact with no messages sorts as time 0, which puts it last, and because the sort
        // is stable, ties keep the store's order.
        val eligible = messenger.store.contacts().filterNot { it.blocked || it.locked }.sortedByDescending { latest[it.contactId]?.at ?: 0L }
        val open = messenger.callContact
        // With max 2, eligible A, B, C and open C, the result is A, B, C, so the list can go one
        // past max; if C is blocked or locked, it is absent from eligible and nothing is added.
        val candidates = eligible.take(max).let { kept ->
            if (open != null && kept.none { it.contactId == open }) kept + eligible.filter { it.contactId == open } else kept
        }
        // Since the intro box is always prepended, the list holds at most max + 2 entries, and
        // with max 0 it holds only the intro box plus an eligible open contact.
        return listOf(LiveMailbox("intro", Messenger.introInbox(account))) + candidates.map { LiveMailbox(it.contactId, Messenger.inbound(it)) }
    }
}
