// Stand-in for CameraX's camera-pipe 3A control (androidx.camera.camera2.impl): the template, flash
// and AE preferences that decide the AE/AF/AWB modes, the request control they are submitted to,
// and the signals waiting for a submission; plus the metadata lookups of the modes a camera offers.
package androidx.camera.camera2.impl

import android.hardware.camera2.CameraCharacteristics
import androidx.camera.camera2.pipe.compat.Camera2CameraMetadata
import kotlinx.coroutines.CompletableDeferred

class CameraProperties(val metadata: Camera2CameraMetadata)

class State3AControl(val cameraProperties: CameraProperties) {
    val lock = Any()
    var _template: Int = 1
    var _flashMode: Int = 2
    var _tryExternalFlashAeMode: Boolean = false
    var _preferredAeMode: Int? = null
    var _requestControl: UseCaseCameraRequestControl? = null
    var currentRevision: Long = 0
    val pendingSignals: MutableSet<CompletableDeferred<Unit>> = LinkedHashSet()
    /** Starts a new revision of the modes (the hub's update branch submits it). */
    var onUpdate: (Long) -> Unit = {}

    fun update() {
        val revision = synchronized(lock) { ++currentRevision }
        onUpdate(revision)
    }

    fun failAllPendingSignals(cause: Throwable) {
        val signals = synchronized(lock) { pendingSignals.toList().also { pendingSignals.clear() } }
        signals.forEach { it.completeExceptionally(cause) }
    }

    /** The AE mode the flash setting asks for: on with external flash when tried, auto flash (2), always flash (3), or the preferred mode. */
    fun getFinalPreferredAeMode(flashMode: Int, tryExternalFlashAeMode: Boolean, preferredAeMode: Int?): Int = when {
        tryExternalFlashAeMode -> 5
        flashMode == 0 -> 2
        flashMode == 1 -> 3
        else -> preferredAeMode ?: 1
    }
}

private fun Camera2CameraMetadata.modes(key: CameraCharacteristics.Key<IntArray>): List<Int> = get(key)?.toList() ?: emptyList()

fun getAvailableAfModes(metadata: Camera2CameraMetadata): List<Int> = metadata.modes(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
fun getAvailableAwbModes(metadata: Camera2CameraMetadata): List<Int> = metadata.modes(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)

/** The preferred AE mode when the camera offers it, else the closest it has (on, then off). */
fun getSupportedAeMode(metadata: Camera2CameraMetadata, preferredMode: Int): Int {
    val modes = metadata.modes(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)
    return when {
        modes.isEmpty() || preferredMode in modes -> preferredMode
        1 in modes -> 1
        else -> 0
    }
}
