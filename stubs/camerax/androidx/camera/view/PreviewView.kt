// Stand-in for CameraX's preview view (androidx.camera.view.PreviewView): a plain View whose
// surface provider takes a preview's request; the stand-in camera draws nothing into it.
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
