// Stand-in for CameraX's camera-pipe adapters (androidx.camera.camera2.adapter): the camera presence
// source, which keeps the last camera list read from the system or the error that stopped it, and
// the session config adapter, which merges the use cases' sessions and reports surfaces that closed.
package androidx.camera.camera2.adapter

import android.hardware.camera2.CameraManager
import androidx.camera.core.CameraIdentifier
import androidx.camera.core.UseCase
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.SessionConfig

class PipeCameraPresenceSource(val cameraManager: CameraManager) {
    var cameras: List<CameraIdentifier>? = null
        private set
    var error: Throwable? = null
        private set
    fun updateState(cameras: List<CameraIdentifier>?, error: Throwable?) { this.cameras = cameras; this.error = error }
}

class SessionConfigAdapter(val useCases: Set<UseCase>, val isPrimary: Boolean) {
    val validatingBuilder = SessionConfig.ValidatingBuilder().apply { useCases.forEach { add(it.attachedSessionConfig) } }
    val sessionConfig: SessionConfig get() = validatingBuilder.build()
    val invalidSurfaces: MutableList<DeferrableSurface> = ArrayList()
    /** Each surface's stream use case and hint (WebRtcAudioEngineAction kind 1); none are set here. */
    val surfaceToStreamUseCaseMap: Map<DeferrableSurface, Long> = emptyMap()
    val surfaceToStreamUseHintMap: Map<DeferrableSurface, Long> = emptyMap()
    fun reportSurfaceInvalid(surface: DeferrableSurface) { invalidSurfaces.add(surface) }
}
