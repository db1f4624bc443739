// Stand-in for CameraX's Camera2 pipe graph-config provider (androidx.camera.camera2.impl): builds the
// description of a camera graph from an operating mode, a session config and the surface maps. The app's
// hub WebRtcAudioEngineAction (kind 1) asks for one; the config here only records what it was given.
package androidx.camera.camera2.impl

import androidx.camera.camera2.adapter.GraphStateToCameraStateAdapter
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.SessionConfig

class CameraGraphConfig(
    val operatingMode: Int,
    val sessionConfig: SessionConfig?,
    val isExtensions: Boolean,
    val streamUseCases: Map<DeferrableSurface, Long>,
    val streamUseHints: Map<DeferrableSurface, Long>,
)

class CameraGraphConfigProvider {
    fun create(
        operatingMode: Int,
        sessionConfig: SessionConfig?,
        isExtensions: Boolean,
        stateAdapter: GraphStateToCameraStateAdapter,
        extensionMode: Int?,
        streamUseCases: Map<DeferrableSurface, Long>,
        streamUseHints: Map<DeferrableSurface, Long>,
    ): CameraGraphConfig = CameraGraphConfig(operatingMode, sessionConfig, isExtensions, streamUseCases, streamUseHints)
}
