/*
 * What the diagnostics routes read from and reset in the messenger: the delivery counters that
 * flushDiagnostics keeps in the "delivery_diag" setting and the call readings that recordCallStats
 * keeps in "call_stats".
 */
package app.spirit.messenger.data

import app.spirit.identity.Json

/** The stored delivery counters (flushed first), with the envelopes still waiting in and out. */
internal suspend fun Messenger.deliveryDiagnostics(): DeliveryDiagnostics = work {
    flushDiagnostics()
    val (counts, code) = OrderRules.decode(store.setting("delivery_diag"))
    val byCounter = LinkedHashMap<DeliveryCounter, Long>()
    for (counter in DeliveryCounter.entries) counts[counter.name]?.let { byCounter[counter] = it }
    DeliveryDiagnostics(byCounter, counts["lastSyncAt"] ?: 0L, code, counts["lastErrorAt"] ?: 0L, store.pendingEnvelopes().size, store.outbox().size)
}

internal suspend fun Messenger.resetDeliveryDiagnostics() = work { flushDiagnostics(); store.saveSetting("delivery_diag", null) }

/** The readings of the last calls, newest first, as recordCallStats stored them. */
internal suspend fun Messenger.callStats(): List<Map<String, String>> = work {
    ((store.setting("call_stats")?.let { Json.parse(it) } as? Map<*, *>)?.get("calls") as? List<*>).orEmpty()
        .mapNotNull { call -> (call as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value.toString() } }
}

internal suspend fun Messenger.resetCallStats() = work { store.saveSetting("call_stats", null) }
