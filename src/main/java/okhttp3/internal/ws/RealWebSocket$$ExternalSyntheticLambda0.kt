/*
 * An app lambda class R8 named after OkHttp's RealWebSocket: no-argument callbacks over one view
 * model, picked by a byte. 7 dismisses the own gallery's breach notice: the stored flag a contact's
 * report raised is cleared and the screen stops showing it.
 */
package okhttp3.internal.ws

import androidx.lifecycle.viewModelScope
import app.spirit.messenger.ui.GalleryListViewModel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class `RealWebSocket$$ExternalSyntheticLambda0`(private val model: Any, private val classId: Byte) : Function0<Unit> {
    override fun invoke() {
        when (classId.toInt()) {
            7 -> {
                val vm = model as GalleryListViewModel
                vm.viewModelScope.launch {
                    vm.gallery.io { vm.gallery.settings.saveSetting("gallery_breach_notice", null) }
                    vm.state.update { it.copy(breachNotice = false) }
                }
            }
            else -> throw UnsupportedOperationException("RealWebSocket lambda $classId has no body here")
        }
    }
}
