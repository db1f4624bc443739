/*
 * Opens a dispute on a stored order, first requiring the send gate, an evidence key, a buyer or
 * seller role and a decoded view that DisputeRules accepts. Buyers submit evidence and save the
 * order with lastAt advanced; sellers go through updated and save the order unchanged. Both paths
 * end by nudging the order.
 */
package app.spirit.messenger.data

internal suspend fun PhoneOrders.openDispute(orderId: String, reason: String) {
    SendGate.check()
    val client = disputes
    // The key is only tested for presence, so a missing key stops the dispute before any network
    // call.
    evidenceKey() ?: error(
        "Reporting a problem is not available yet. Please try again later.",
    )
    val current = store.marketOrder(orderId) ?: error("This order is not on this phone.")
    if (current.role != "buyer" && current.role != "seller") {
        error("This order is not on this phone.")
    }
    val view = current.view
        ?.let { decode(it) }
        ?: error("This order is not ready yet.")
    if (!DisputeRules.canOpen(view)) {
        error("A problem can't be reported for this order now.")
    }
    if (current.role == "buyer") {
        // The one time value is both sent with the evidence and stored as lastAt.
        val now = nextTime(current)
        val result = net {
            client.open(view.stateVersion, now, signer(current), orderId, idem(), reason)
        }
        save(
            current.copy(
                lastTime = now,
            ),
            result,
        )
        nudge(orderId)
        return
    }
    // A null result from updated is reported as the phone having no shop.
    val result = net { updated(view, orderId, reason) } ?: error("This phone has no shop.")
    save(current, result)
    nudge(orderId)
}
