// Stand-in for CameraX's Camera2 pipe adapter of camera-graph state to camera state
// (androidx.camera.camera2.adapter), handed to the graph-config provider by the app's hub
// WebRtcAudioEngineAction (kind 1); no camera graph runs here, so it reports nothing.
package androidx.camera.camera2.adapter

class GraphStateToCameraStateAdapter
