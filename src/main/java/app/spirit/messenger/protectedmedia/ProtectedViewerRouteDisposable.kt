/*
 * Tears down the protected viewer when its composition leaves. It removes the lifecycle observer,
 * applies `m$1` to the window on Android 12 and later when a window exists, and closes the
 * controller. Unlike the V2 teardown, it restores no orientation and closes the controller without
 * checking whether it has ended.
 */
package app.spirit.messenger.protectedmedia

import android.os.Build
import android.view.Window

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.`DisplayCompat$$ExternalSyntheticApiModelOutline0`
import androidx.lifecycle.LifecycleOwner

import app.spirit.messenger.ui.ChatRouteLifecycleObserver

internal class ProtectedViewerRouteDisposable(
  private val owner: LifecycleOwner,
  private val observer: ChatRouteLifecycleObserver,
  private val window: Window?,
  private val controller: ProtectedViewerController,
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val w = window
      if (w != null) {
        `DisplayCompat$$ExternalSyntheticApiModelOutline0`.`m$1`(w)
      }
    }
    controller.close()
  }
}
