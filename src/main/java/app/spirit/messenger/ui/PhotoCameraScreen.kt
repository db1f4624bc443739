/*
 * The photo camera screen that callers reach as AtomicFU.PhotoCameraScreen (R8 merged it into that
 * name): a header with the title and back action, the live preview bound while the screen shows,
 * and a "Take photo" button. PhotoCameraLambda3 binds the camera, PhotoCameraLambda4 draws the
 * header and PhotoCameraLambda5 the preview and button.
 */
package app.spirit.messenger.ui

import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.atomicfu.AtomicFU

/**
 * Shows the camera with the lens [useFrontCamera] picks; the captured photo goes to [onPhoto] and
 * back to [onBack]. [changed] and [defaults] are the caller's composer flags.
 */
@Suppress("UNCHECKED_CAST", "UnusedReceiverParameter")
fun AtomicFU.PhotoCameraScreen(onPhoto: Function2<*, *, *>, onBack: Function0<*>, useFrontCamera: Boolean, title: String,
    composer: GapComposer, changed: Int, defaults: Int) {
    val context = LocalContext.current
    val view = remember { PreviewView(context) }
    val capture = remember { ImageCapture.Builder().build() }
    val cameraUnavailable = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // Rebinds when the lens changes; leaving the screen unbinds the camera.
    DisposableEffect(useFrontCamera) {
        PhotoCameraLambda3(context, view, useFrontCamera, capture, cameraUnavailable, 0)(this) as DisposableEffectResult
    }
    Column(Modifier.fillMaxSize()) {
        PhotoCameraLambda4(title, onBack as Function0<Unit>, 0)(composer, 0)
        PhotoCameraLambda5(view, cameraUnavailable, capture, context, onPhoto, busy)(ColumnScopeInstance, composer, 0)
    }
}
