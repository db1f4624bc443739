/*
 * Process-wide look at the wallet engines of the open account graphs.
 */
package app.spirit.messenger.ui

import app.spirit.identity.WalletEngine
import app.spirit.messenger.data.AppGraph

object EngineHolder {
    /**
     * The wallet engine of an open account whose wallet is switched on, or null when there is none.
     * The Spirit Mode set-up skips the backup password when this is non-null, so an account whose
     * phone keys don't hold the recovery identity yet (which only that password can make) gives
     * null here.
     */
    @JvmStatic
    fun peekWallet(): WalletEngine? =
        AppGraph.instances.values.firstNotNullOfOrNull { graph ->
            graph.features.activeWallet?.engine?.takeIf { runCatching { graph.spiritKeys.recoveryExists() }.getOrDefault(false) }
        }
}
