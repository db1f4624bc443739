/*
 * Turns one GalleryViewerViewModel action, chosen by dummy, into a no-argument function. Value 0
 * calls cancelRemove directly. Value 1 and any other value each launch a different coroutine in
 * viewModelScope, so that work is cancelled when the view model is cleared.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModelKt
import kotlinx.coroutines.AwaitKt

// dummy selects the action: 0 cancels the removal, otherwise a coroutine is launched in the view model's scope.
class GalleryRoutesViewerActions(
    private val model: GalleryViewerViewModel,
    private val dummy: Byte
) : Function0<Unit> {
    override fun invoke() {
        when (dummy.toInt()) {
            0 -> model.cancelRemove()
            1 -> AwaitKt.`launch$default`(
                ViewModelKt.getViewModelScope(model),
                null,
                null,
                ListingViewModelCoroutine(model, null, 1),
                3
            )
            else -> AwaitKt.`launch$default`(
                ViewModelKt.getViewModelScope(model),
                null,
                null,
                ChatsViewModelCoroutine(model, null, 10),
                3
            )
        }
    }
}
