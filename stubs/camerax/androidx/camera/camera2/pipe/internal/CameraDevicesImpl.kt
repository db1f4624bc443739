// Stand-in for camera-pipe's CameraDevicesImpl (androidx.camera.camera2.pipe.internal): the camera
// list's metadata lookup, answered from the system camera service.
package androidx.camera.camera2.pipe.internal

import android.content.Context
import android.hardware.camera2.CameraManager
import androidx.camera.camera2.pipe.CameraId
import androidx.camera.camera2.pipe.compat.Camera2CameraMetadata

class CameraDevicesImpl(private val context: Context) {
    fun awaitCameraMetadata(cameraId: CameraId): Camera2CameraMetadata? {
        val manager = context.getSystemService(CameraManager::class.java) ?: return null
        return Camera2CameraMetadata(manager.getCameraCharacteristics(cameraId.value))
    }
}
