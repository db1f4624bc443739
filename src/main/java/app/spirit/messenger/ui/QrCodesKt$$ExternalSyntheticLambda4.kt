/*
 * The protected viewers' screen setup, run as a DisposableEffect while a viewer is shown: the
 * viewer's lifecycle observer is added to the owner, other apps' overlay windows are hidden on
 * Android 12 and later, and (V2, id 19) the screen is held in its current orientation. The returned
 * disposable undoes each step and stops the viewer. Any other id sets up the V1 viewer.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.core.view.`DisplayCompat$$ExternalSyntheticApiModelOutline0`
import androidx.lifecycle.LifecycleOwner
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerRouteDisposable
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewerRouteDisposable
import kotlin.ExceptionsHub

class `QrCodesKt$$ExternalSyntheticLambda4`(
    @JvmField val `f$0`: LifecycleOwner,
    @JvmField val `f$1`: Context,
    @JvmField val `f$2`: Any,
    @JvmField val `$r8$classId`: Byte,
) : Function1<DisposableEffectScope, DisposableEffectResult> {

    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val owner = `f$0`
        val activity = ExceptionsHub.viewerActivity(`f$1`)
        val window = activity?.window
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            `DisplayCompat$$ExternalSyntheticApiModelOutline0`.m(window)
        }
        return when (`$r8$classId`.toInt()) {
            19 -> {
                val controller = `f$2` as ProtectedV2ViewerController
                val observer = ChatRouteLifecycleObserver(controller, 3)
                owner.lifecycle.addObserver(observer)
                val host = checkNotNull(activity) { "The protected viewer needs its activity." }
                // The orientation in force is kept and restored by the disposable.
                val orientation = host.requestedOrientation
                host.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                ProtectedV2ViewerRouteDisposable(owner, observer, window, orientation, host, controller)
            }
            else -> {
                val controller = `f$2` as ProtectedViewerController
                val observer = ChatRouteLifecycleObserver(controller, 4)
                owner.lifecycle.addObserver(observer)
                ProtectedViewerRouteDisposable(owner, observer, window, controller)
            }
        }
    }
}
