/*
 * Gathers readable mailboxes keyed by mailbox id: the shop's two chat inboxes from saved settings,
 * then the inbox on each market order, where a later order with the same id replaces an earlier
 * entry. The function then requests a relay peek token for each selected mailbox.
 */
package app.spirit.messenger.data

import app.relay.network.InboundMailbox
import app.relay.network.MailboxId
import app.relay.network.ReadCapability
import app.spirit.identity.Json
import app.spirit.identity.ShopChatState

import kotlinx.atomicfu.AtomicFU

import kotlinx.coroutines.CancellationException

/**
 * Issues a peek token for every known inbox that still has an order and is not already in
 * [have]. Inboxes whose token cannot be issued are left out of the result.
 */
internal suspend fun PhoneOrders.issuePeekTokens(
    have: Set<String>,
): Map<String, Any?> {
    val relay = this.relay
    val live = mailboxKinds().keys
    // The shop's own mailboxes, plus the inbox each market order points at.
    val minted = HashMap<String, InboundMailbox>()
    val saved = settings.setting()
    if (saved != null) {
        // Missing or undecodable saved state gives null, so the shop inboxes are left out instead
        // of failing the call.
        val state = runCatching { AtomicFU.decode(saved) }.getOrNull() as ShopChatState?
        if (state != null) {
            minted[state.orderInbox.mailboxId] = PhoneOrders.inbound(state.orderInbox)
            minted[state.enquiryInbox.mailboxId] = PhoneOrders.inbound(state.enquiryInbox)
        }
    }
    for (order in store.marketOrders()) {
        val inbox = order.inbox ?: continue
        // Trailing content after the JSON value is rejected.
        val parsed = Json.parse(inbox)
        val fields = AtomicFU.asObject(parsed)
        val id = AtomicFU.string("id", fields)
        val read = AtomicFU.string("read", fields)
        val admin = AtomicFU.string("admin", fields)
        AtomicFU.string("write", fields)
        minted[id] = InboundMailbox(MailboxId(id), ReadCapability(read, 0), ReadCapability(admin, 4))
    }

    // A key must be a live order key and absent from have; for example, live {a, b} and have {b}
    // leave only a.
    val wanted = minted.filter { (key, _) -> key in live && key !in have }
    return wanted.mapNotNull { (key, mailbox) ->
        try {
            key to relay.issuePeekToken(mailbox)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops, while any other failure drops
            // only that mailbox.
            throw e
        } catch (_: Exception) {
            null
        }
    }.toMap()
}
