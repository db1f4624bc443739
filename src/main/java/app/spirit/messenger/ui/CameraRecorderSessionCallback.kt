/*
 * Completes startSession. Once Camera2 configures the session, it is stored on the recorder, a
 * repeating request built from the template and aimed at every target is issued on the recorder's
 * handler, and onRunning is called. Any failure reaches onFailed on the main thread.
 */
package app.spirit.messenger.ui

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.view.Surface

class CameraRecorderSessionCallback(
    private val recorder: CameraRecorder,
    private val camera: CameraDevice,
    private val template: Int,
    /** Runs once the session is live and the repeating request is set. */
    private val onRunning: () -> Unit,
    private val targets: List<Surface>,
    private val onFailed: () -> Unit,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        // The session is stored before the request is built, so closeCamera or a later
        // startSession can close it even if the request fails.
        recorder.session = session
        try {
            val request = camera.createCaptureRequest(template).apply {
                targets.forEach { addTarget(it) }
                set(
                    CaptureRequest.CONTROL_MODE,
                    CaptureRequest.CONTROL_MODE_AUTO
                )
            }
            session.setRepeatingRequest(request.build(), null, recorder.handler)
            // Called on the recorder's handler thread, not the main thread, and only after the
            // repeating request was accepted.
            onRunning()
        } catch (e: Exception) {
            recorder.main.execute(Runnable(onFailed))
        }
    }
    override fun onConfigureFailed(session: CameraCaptureSession) =
        recorder.main.execute(Runnable(onFailed))
}
