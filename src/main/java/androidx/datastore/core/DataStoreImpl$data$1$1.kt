/*
 * The app's own suspend lambda R8 left under this library name: the V2 protected viewer route's
 * effect keyed on its controller. While the route is shown, every change of the app's visibility
 * (AppVisibility.state, the current value first) goes to the route's collector, which re-checks the
 * view session with the service unless the view has ended.
 */
package androidx.datastore.core

import app.spirit.messenger.data.AppVisibility
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerRouteCollector
import kotlinx.coroutines.CoroutineScope

class `DataStoreImpl$data$1$1`(
    @JvmField val subject: Any?,
    completion: kotlin.coroutines.Continuation<Any?>?,
    @JvmField val classId: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the V2 viewer's controller effect (id 27) is built with this class.
        val controller = subject as ProtectedV2ViewerController
        AppVisibility.state.collect(ProtectedV2ViewerRouteCollector(controller, 0))
    }
}
