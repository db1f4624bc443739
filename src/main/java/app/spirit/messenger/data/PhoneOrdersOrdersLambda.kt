/*
 * Runs one of four order queries as a suspendable no-argument function, picked by the variant byte
 * fixed at construction. Every branch reads the market order records from the store on
 * PhoneOrders. The dashboard and earnings branches decode each seller record's stored view and
 * judge it with OrderRules, and the last branch also reads the shop setting and the clock. The
 * result type differs by variant, so callers must cast it to match the variant they chose.
 */
package app.spirit.messenger.data

import app.spirit.identity.Json

import kotlinx.atomicfu.AtomicFU.asObject
import kotlinx.atomicfu.AtomicFU.string

/**
 * Order queries run off the main thread.
 *
 * [variant] 0 lists all order summaries, 1 builds the seller dashboard,
 * 2 totals the seller earnings and any other value maps mailbox ids to their chat kind.
 */
class PhoneOrdersOrdersLambda(
    private val orders: PhoneOrders,
    private val variant: Byte,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (variant.toInt()) {
            0 -> orders.store.marketOrders().map { PhoneOrders.summary(it) }
            1 -> orders.store.marketOrders()
                .filter { it.role == "seller" }
                .mapNotNull { record ->
                    val view = record.view?.let { orders.decode(it) } ?: return@mapNotNull null
                    val reserve = view.reserve
                    val state = view.state
                    val dispute = view.dispute
                    // A dispute counts as open until its state is DECIDED, and a missing dispute
                    // is never open.
                    val openDispute = dispute != null && dispute.state != "DECIDED"
                    // Settled orders without held funds or an open dispute need no attention.
                    if (state in PhoneOrders.FINAL && reserve != "reserved" && !openDispute) {
                        return@mapNotNull null
                    }
                    // Branch order sets priority: an undecided dispute's deadline beats every
                    // state-based date, so a COMPLETED, still-reserved order shows Settles only
                    // when no open dispute exists.
                    val due: Pair<Long?, String>? = when {
                        dispute != null && dispute.state != "DECIDED" -> Pair(dispute.deadline, "Decision by")
                        state == "FUNDS_RESERVED" && view.acceptBy != null -> Pair(view.acceptBy, "Accept by")
                        state == "DELIVERED" && view.autoCompleteAt != null -> Pair(view.autoCompleteAt, "Completes")
                        state == "COMPLETED" && reserve == "reserved" && view.holdUntil != null ->
                            Pair(view.holdUntil, "Settles")
                        else -> null
                    }
                    // Due time and label come from one pair, so they are either both set or both
                    // null.
                    DashboardOrder(
                        record.id,
                        record.title,
                        record.alias,
                        OrderRules.stateText(view, true),
                        due?.first,
                        due?.second,
                    )
                }
            2 -> {
                orders.clock()
                var pending = 0L
                var held = 0L
                var available = 0L
                var refunded = 0L
                for (record in orders.store.marketOrders().filter { it.role == "seller" }) {
                    val view = record.view?.let { orders.decode(it) } ?: continue
                    // Each seller record adds its net amount to exactly one bucket, so price 1000
                    // with fee 50 adds 950, while a null earning adds nothing.
                    val amount = view.price - view.fee
                    when (OrderRules.earning(view)) {
                        OrderRules.Earning.PENDING -> pending += amount
                        OrderRules.Earning.HELD -> held += amount
                        OrderRules.Earning.AVAILABLE -> available += amount
                        OrderRules.Earning.REFUNDED -> refunded += amount
                        null -> {}
                    }
                }
                Earnings(pending, held, available, refunded)
            }
            else -> {
                // 'o' order inbox, 'm' enquiry, 'u' buyer order chat.
                val kinds = LinkedHashMap<String, Char>()
                val setting = orders.settings.setting()
                if (setting != null) {
                    // A setting that fails to decode, or a shop that is not published, adds no
                    // inbox entries.
                    val shop = runCatching { kotlinx.atomicfu.AtomicFU.decode(setting) }.getOrNull()?.takeIf { it.published }
                    if (shop != null) {
                        kinds[shop.orderInbox.mailboxId] = 'o'
                        kinds[shop.enquiryInbox.mailboxId] = 'm'
                    }
                }
                val now = orders.clock()
                for (record in orders.store.marketOrders()) {
                    val inbox = record.inbox ?: continue
                    // Text left after the JSON value, beyond whitespace, fails the parse, so
                    // each inbox must hold a single value.
                    val value = Json.parse(inbox)
                    val fields = asObject(value)
                    val id = string("id", fields)
                    string("read", fields)
                    string("admin", fields)
                    string("write", fields)
                    // Only chats active within the last 30 days.
                    if (now - record.updatedAt <= 2592000000L) {
                        // Roles starting with enquiry map to 'm', and every other role maps to
                        // 'u'.
                        kinds[id] = if (record.role.startsWith("enquiry")) 'm' else 'u'
                    }
                }
                kinds
            }
        }
}
