/*
 * Turns one GalleryViewerViewModel action, chosen by dummy, into a no-argument function. Value 0
 * calls cancelRemove directly. Value 1 downloads the shown item for saving (the listing hub's block
 * 1) and any other value removes it, each in viewModelScope, so that work is cancelled when the view
 * model is cleared.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

// dummy selects the action: 0 cancels the removal, otherwise a coroutine is launched in the view model's scope.
class GalleryRoutesViewerActions(
    private val model: GalleryViewerViewModel,
    private val dummy: Byte
) : Function0<Unit> {
    override fun invoke() {
        when (dummy.toInt()) {
            0 -> model.cancelRemove()
            1 -> model.viewModelScope.launch { ListingViewModelSuspendLambda(model, 1.toByte()).invoke(null) }
            else -> model.viewModelScope.launch { model.remove() }
        }
    }
}
