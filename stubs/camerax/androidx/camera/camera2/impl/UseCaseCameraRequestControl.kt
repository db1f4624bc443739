// Stand-in for CameraX's camera-pipe request control (androidx.camera.camera2.impl): where a use case
// camera's repeating-request parameters are submitted, by the kind of control that sets them.
package androidx.camera.camera2.impl

import android.hardware.camera2.CaptureRequest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** The priority of options a control sets without asking for another. */
val defaultOptionPriority: Int = 2

interface UseCaseCameraRequestControl {
    enum class Type { SESSION_CONFIG, DEFAULT, CAMERA2_CAMERA_CONTROL, REQUEST_CONTROL, TORCH, ZOOM, FLASH }

    fun submitParameters(values: Map<out CaptureRequest.Key<*>, Any>, type: Type = Type.DEFAULT, optionPriority: Int = defaultOptionPriority): Deferred<Unit>
}

/** Keeps the latest parameters each control type submitted; a submission completes at once. */
open class RecordingRequestControl : UseCaseCameraRequestControl {
    val parameters: MutableMap<UseCaseCameraRequestControl.Type, Map<out CaptureRequest.Key<*>, Any>> = LinkedHashMap()
    override fun submitParameters(values: Map<out CaptureRequest.Key<*>, Any>, type: UseCaseCameraRequestControl.Type, optionPriority: Int): Deferred<Unit> {
        parameters[type] = values
        return CompletableDeferred(Unit)
    }
}
