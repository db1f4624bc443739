// Stand-in for camera-pipe's camera device plumbing (androidx.camera.camera2.pipe.compat): the
// opened device and its wrappers, which take the audio restriction mode; the audio restriction
// controller's listeners; a capture session's and a virtual camera's shutdown; the metadata cache.
package androidx.camera.camera2.pipe.compat

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import androidx.camera.camera2.pipe.AudioRestrictionMode
import androidx.camera.camera2.pipe.CameraId

interface CameraDeviceWrapper {
    fun onCameraAudioRestrictionUpdated(mode: AudioRestrictionMode)
}

class AndroidCameraDevice(private val device: CameraDevice) : CameraDeviceWrapper {
    override fun onCameraAudioRestrictionUpdated(mode: AudioRestrictionMode) {
        device.cameraAudioRestriction = mode.value
    }
}

class AudioRestrictionControllerImpl {
    val activeListeners: MutableSet<CameraDeviceWrapper> = LinkedHashSet()
}

class CaptureSessionState(private val onShutdown: () -> Unit = {}) {
    var closed: Boolean = false
        private set
    fun shutdown() { if (!closed) { closed = true; onShutdown() } }
}

class VirtualCameraState {
    var disconnectedBy: Throwable? = null
        private set
    var connected: Boolean = true
        private set
    fun disconnect(lastCameraError: Throwable?) { connected = false; disconnectedBy = lastCameraError }
}

class Camera2MetadataCache(private val cameraManager: CameraManager) {
    private val cache = HashMap<String, Camera2CameraMetadata>()
    fun awaitCameraMetadata(cameraId: CameraId): Camera2CameraMetadata =
        synchronized(cache) { cache.getOrPut(cameraId.value) { Camera2CameraMetadata(cameraManager.getCameraCharacteristics(cameraId.value)) } }
}
