// Stand-in for CameraX's CameraIdentifier (androidx.camera.core): a camera named by its system id
// (and, for a logical camera, its physical ids).
package androidx.camera.core

data class CameraIdentifier(val cameraIds: List<String>, val compatibilityId: Any?) {
    companion object {
        @JvmStatic fun create(cameraId: String, physicalCameraIds: List<String>?, compatibilityId: Any?): CameraIdentifier {
            require(cameraId.isNotEmpty()) { "Camera id must not be empty" }
            return CameraIdentifier(listOf(cameraId) + physicalCameraIds.orEmpty(), compatibilityId)
        }
    }
}
