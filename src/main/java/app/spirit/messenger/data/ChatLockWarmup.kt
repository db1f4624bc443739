/*
 * Warm-up steps: graphWarmup refreshes the live connection and reconciles background delivery only
 * for relay.db; profileWarmup runs invite work, then reloads.
 */
package app.spirit.messenger.data

import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.ui.ProfileViewModel

internal suspend fun graphWarmup(graph: AppGraph) {
    graph.live.refresh()
    if (graph.dbName == "relay.db") BackgroundDelivery.reconcile(graph.appContext, graph.messenger)
}

/** Runs account work for the profile, then reloads the view model. */
internal suspend fun profileWarmup(model: ProfileViewModel) {
    model.accounts.work { invite() }
    model.reload()
}
