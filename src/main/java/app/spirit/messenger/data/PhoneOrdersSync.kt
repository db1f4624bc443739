/*
 * Runs one sync pass for the phone orders: it first purges expired messages and expired orders
 * from the local database in one transaction, then runs a series of network steps, each
 * best-effort. Chats are pulled for recently changed orders that have an inbox. The heavier
 * back-checks share the `refreshedAt` field, so they run only when a minute has passed since the
 * last pass that ran them.
 */
package app.spirit.messenger.data

import kotlinx.atomicfu.AtomicFU

internal suspend fun PhoneOrders.syncOrders() {
    val now = clock()
    // Drop expired messages, and expired orders together with their chat.
    val db = store.db
    // If any delete throws, `endTransaction` runs without `setTransactionSuccessful`, so the whole
    // purge rolls back.
    db.beginTransaction()
    try {
        db.delete("order_message", "expires_at <= ?", arrayOf(now.toString()))
        val expiredOrders = db.rawQuery(
            "SELECT id FROM market_order WHERE expires_at IS NOT NULL AND expires_at <= ?",
            arrayOf(now.toString()),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow("id"))) } }
        for (orderId in expiredOrders) {
            // An expired order loses all of its messages, including those whose own expiry has not
            // yet come.
            db.delete("order_message", "order_id = ?", arrayOf(orderId))
            db.delete("market_order", "id = ?", arrayOf(orderId))
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    // Each step below is best-effort: a failure is ignored and the sync goes on.
    try { ensureShopChat() } catch (e: Throwable) {}
    try { if (settings.setting()?.let { AtomicFU.decode(it).published } == false) publishShopChat() } catch (e: Throwable) {}
    try { pullShopInboxes() } catch (e: Throwable) {}
    // Pull the chat of orders that have an inbox and changed within the last 30 days.
    for (order in store.marketOrders()) {
        if (order.inbox != null && now - order.updatedAt < 2_592_000_000L) {
            try { pullChat(order.id) } catch (e: Throwable) {}
        }
    }
    // The back-checks run at most once a minute.
    val backCheckDue = now - refreshedAt >= 60_000L
    if (backCheckDue) {
        // The timestamp is set before the calls, so even a failing refresh waits a full minute:
        // with refreshedAt 0, a pass at now 59,999 skips the back-checks.
        refreshedAt = now
        try { refreshShopOrders() } catch (e: Throwable) {}
    }
    for (order in store.marketOrders().filter { it.role == "buyer" }) {
        if (backCheckDue) {
            try { refreshBuyer(order.id) } catch (e: Throwable) {}
        }
        // Unlike the calls around it, `openChat` is not gated and runs for every buyer order on
        // every pass.
        try { openChat(order.id) } catch (e: Throwable) {}
        if (backCheckDue) {
            try { autoReturn(order.id) } catch (e: Throwable) {}
        }
    }
    if (backCheckDue) {
        try { autoRelease() } catch (e: Throwable) {}
    }
    wallet?.locked {
        // Voucher upkeep: open wallet operations are synced and ready vouchers exchanged for matured ones.
        wallet?.engine?.sync()
    }
}
