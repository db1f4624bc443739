/*
 * Process-wide look at the wallet engines of the open account graphs.
 */
package app.spirit.messenger.ui

import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.AppGraph

object EngineHolder {
    /** The wallet engine of an open account whose wallet is switched on, or null when there is none. */
    @JvmStatic
    fun peekWallet(): WalletEngine? =
        AppGraph.instances.values.firstNotNullOfOrNull { it.features.activeWallet?.engine }
}
