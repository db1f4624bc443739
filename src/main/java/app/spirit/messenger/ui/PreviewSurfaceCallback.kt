/*
 * Connects the SurfaceView lifecycle to shared Compose state: it publishes the holder when the
 * surface is created, and clears it, stops recording and shuts the camera when the surface is
 * destroyed.
 */
package app.spirit.messenger.ui

import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState

class PreviewSurfaceCallback(
    private val previewHolder: MutableState<SurfaceHolder?>,
    private val camera: CameraRecorder,
    private val recording: MutableState<Boolean>,
) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        previewHolder.value = holder
    }

    // Losing the surface ends any recording in progress and releases the camera.
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Setting the holder to null disables the record button in VideoRecorderContent.
        previewHolder.value = null
        if (recording.value) recording.value = false
        camera.abandon()
        camera.closeCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }
}
