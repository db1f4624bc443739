// Stand-in for camera-pipe's Camera2CameraMetadata (androidx.camera.camera2.pipe.compat): a camera's
// characteristics, read through CameraCharacteristics keys.
package androidx.camera.camera2.pipe.compat

import android.hardware.camera2.CameraCharacteristics

class Camera2CameraMetadata(private val characteristics: CameraCharacteristics) {
    operator fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}
