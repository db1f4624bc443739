/*
 * The optimizer put one of the app's no-argument screen callbacks under this name: it holds a view
<<<<<<< HEAD
 * model and a kind. Kind 7 dismisses the gallery's breach notice; kind 19 reloads the services
 * home from the market.
=======
 * model and a kind. Kind 7 dismisses the gallery's breach notice (the stored flag a contact's
 * report raised is cleared too, so the notice stays dismissed); kind 19 reloads the services home
 * from the market.
>>>>>>> s3-gallery
 */
@file:JvmName("RealWebSocketExternalSyntheticLambda0Kt")

package okhttp3.internal.ws

<<<<<<< HEAD
import app.spirit.messenger.ui.GalleryListViewModel
import app.spirit.messenger.ui.ServicesHomeViewModel
import kotlinx.coroutines.flow.update
=======
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.ui.GalleryListViewModel
import app.spirit.messenger.ui.ServicesHomeViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
>>>>>>> s3-gallery

class `RealWebSocket$$ExternalSyntheticLambda0`(private val model: Any?, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
<<<<<<< HEAD
            7 -> (model as GalleryListViewModel).state.update { it.copy(breachNotice = false) }
=======
            7 -> {
                val vm = model as GalleryListViewModel
                vm.state.update { it.copy(breachNotice = false) }
                vm.viewModelScope.launch { vm.gallery.io { vm.gallery.settings.saveSetting("gallery_breach_notice", null) } }
            }
>>>>>>> s3-gallery
            else -> (model as ServicesHomeViewModel).load(true)
        }
    }
}
