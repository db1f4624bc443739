/*
 * A route effect as a suspend lambda (scope, continuation), picked by classId. 13 loads a public
 * profile's gallery into its view model when the route shows that profile: the items are read for
 * the model's owner and the grid is rendered with the first thumbnails requested.
 */
package app.spirit.messenger.data

import app.spirit.messenger.ui.GalleryListViewModel
import app.spirit.messenger.ui.itemsOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class PhoneWalletLockedCoroutine(
    private val model: Any,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    private val classId: Byte,
) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        suspend { run() }.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)

    private suspend fun run() {
        when (classId.toInt()) {
            13 -> {
                val vm = model as GalleryListViewModel
                vm.items = itemsOf(vm.gallery, vm.owner)
                vm.render()
                vm.want(12)
            }
            else -> throw UnsupportedOperationException("PhoneWalletLockedCoroutine $classId has no body here")
        }
    }
}
