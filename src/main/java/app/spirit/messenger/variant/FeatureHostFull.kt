/*
 * What the routes reach through a FeatureHost beside its full feature set (`Trace.getFull(host)`,
 * androidx/tracing/TraceFull.kt): the wallet-return steps and going back.
 */
package app.spirit.messenger.variant

import androidx.tracing.Trace
import androidx.tracing.getFull

/** Back from the wallet app: the wallet's balance, escrows and history are fetched again. */
suspend fun FeatureHost.refreshEscrows() {
    Trace.getFull(this)?.activeWallet?.sync()
}

/** The wallet return is handled; the flag drops back. */
fun FeatureHost.consumeWalletReturn() {
    onWalletReturnHandled.invoke()
}

/** Back from a feature screen. */
fun FeatureHost.back() {
    nav.popBackStack()
}
