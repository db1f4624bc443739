/*
 * Undoes the V2 viewer's screen setup when its composition leaves. It removes the lifecycle
 * observer, applies `m$1` to the window on Android 12 and later, and restores the saved
 * orientation. If the controller has not ended, its gate then gets a background interruption,
 * timed by the controller's clock, before shutDown is called.
 */
package app.spirit.messenger.protectedmedia

import android.app.Activity
import android.os.Build
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.`DisplayCompat$$ExternalSyntheticApiModelOutline0`
import androidx.lifecycle.LifecycleOwner

import app.spirit.messenger.ui.ChatRouteLifecycleObserver

internal class ProtectedV2ViewerRouteDisposable(
  private val owner: LifecycleOwner,
  private val observer: ChatRouteLifecycleObserver,
  private val window: Window?,
  private val orientation: Int?,
  private val activity: Activity,
  private val controller: ProtectedV2ViewerController,
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val w = window
      if (w != null) {
        `DisplayCompat$$ExternalSyntheticApiModelOutline0`.`m$1`(w)
      }
    }
    orientation?.let { activity.setRequestedOrientation(it) }
    // An ended controller skips both the interruption and shutDown. The window and orientation
    // steps above run either way.
    if (controller.ended) return
    val gate = controller.gate
    if (gate != null) {
      val now = controller.clock.invoke()
      // The interruption is applied while the controller is still running, ahead of shutDown.
      controller.apply(gate.onInterruption(Interruption.Background, now))
    }
    controller.shutDown()
  }
}
