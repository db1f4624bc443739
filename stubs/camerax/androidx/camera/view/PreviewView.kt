// Stand-in for CameraX's preview view (androidx.camera.view.PreviewView): a plain View whose
// surface provider takes a preview's request; the stand-in camera draws nothing into it. It is in
// no window here, so what is posted to it runs on the main thread as it would once attached.
package androidx.camera.view

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
    override fun post(action: Runnable): Boolean = Handler(Looper.getMainLooper()).post(action)
}
