/*
 * The optimizer put one of the app's no-argument screen callbacks under this name: it holds a view
 * model and a kind. Kind 7 dismisses the gallery's breach notice; kind 19 reloads the services
 * home from the market.
 */
@file:JvmName("RealWebSocketExternalSyntheticLambda0Kt")

package okhttp3.internal.ws

import app.spirit.messenger.ui.GalleryListViewModel
import app.spirit.messenger.ui.ServicesHomeViewModel
import kotlinx.coroutines.flow.update

class `RealWebSocket$$ExternalSyntheticLambda0`(private val model: Any?, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            7 -> (model as GalleryListViewModel).state.update { it.copy(breachNotice = false) }
            else -> (model as ServicesHomeViewModel).load(true)
        }
    }
}
