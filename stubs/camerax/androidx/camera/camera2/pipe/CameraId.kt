// Compile-only stand-in for CameraX's camera-pipe camera id (androidx.camera.camera2.pipe.CameraId),
// which only optimizer-merged library branches of the project's hubs name.
package androidx.camera.camera2.pipe

class CameraId(val value: String)
