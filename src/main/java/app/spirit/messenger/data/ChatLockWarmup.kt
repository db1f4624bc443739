/*
 * Warm-up steps: graphWarmup refreshes the live connection and reconciles background delivery only
 * for relay.db (profileWarmup, which runs invite work and then reloads, stands beside ProfileViewModel).
 */
package app.spirit.messenger.data

import app.spirit.messenger.notify.BackgroundDelivery

internal suspend fun graphWarmup(graph: AppGraph) {
    graph.live.refresh()
    if (graph.dbName == "relay.db") BackgroundDelivery.reconcile(graph.appContext, graph.messenger)
}
