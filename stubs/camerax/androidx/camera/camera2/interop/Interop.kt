// Stand-in for CameraX's Camera2 interop (androidx.camera.camera2.interop): reading a camera's
// Camera2 id, and the capture request options and session callback a use case asks for. The
// callback gets the captures the host completes (ProcessCameraProvider.completeCapture).
package androidx.camera.camera2.interop

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import androidx.camera.core.CameraInfo
import androidx.camera.core.ImageAnalysis

class Camera2CameraInfo private constructor(private val info: CameraInfo) {
    val cameraId: String get() = info.cameraId

    companion object {
        @JvmStatic fun from(info: CameraInfo): Camera2CameraInfo = Camera2CameraInfo(info)
    }
}

object Camera2Interop {
    class Extender(private val builder: ImageAnalysis.Builder) {
        fun <T> setCaptureRequestOption(key: CaptureRequest.Key<T>, value: T): Extender =
            apply { builder.options[key] = value }

        fun setSessionCaptureCallback(callback: CameraCaptureSession.CaptureCallback): Extender =
            apply { builder.sessionCaptureCallback = callback }
    }
}
