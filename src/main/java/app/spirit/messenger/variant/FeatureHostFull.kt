/*
 * What the routes reach through a FeatureHost: the full feature set its features supplier gives
 * (`Trace.getFull(host)`, null while the open graph has none), and the wallet-return steps.
 */
package app.spirit.messenger.variant

import androidx.tracing.Trace

fun Trace.getFull(host: FeatureHost?): FullFeatures? = host?.features?.invoke() as FullFeatures?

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
