// Stand-in for CameraX's CameraState.StateError value (androidx.camera.core): the error code of a
// camera state.
package androidx.camera.core

data class AutoValue_CameraState_StateError(val code: Int)
