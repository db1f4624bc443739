/*
 * The optimizer put one of the app's no-argument screen callbacks under this name: it holds a view
 * model and a kind. Kind 7 dismisses the gallery's breach notice (the stored flag a contact's
 * report raised is cleared too, so the notice stays dismissed); kind 19 reloads the services home
 * from the market.
 */
@file:JvmName("RealWebSocketExternalSyntheticLambda0Kt")

package okhttp3.internal.ws

import androidx.lifecycle.viewModelScope
import app.spirit.messenger.ui.GalleryListViewModel
import app.spirit.messenger.ui.ServicesHomeViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class `RealWebSocket$$ExternalSyntheticLambda0`(private val model: Any?, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            7 -> {
                val vm = model as GalleryListViewModel
                vm.state.update { it.copy(breachNotice = false) }
                vm.viewModelScope.launch { vm.gallery.io { vm.gallery.settings.saveSetting("gallery_breach_notice", null) } }
            }
            else -> (model as ServicesHomeViewModel).load(true)
        }
    }
}
