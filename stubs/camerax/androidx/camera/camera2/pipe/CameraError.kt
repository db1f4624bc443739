// Stand-in for camera-pipe's CameraError (androidx.camera.camera2.pipe): the numeric code of a
// camera failure, as camera-pipe reports it.
package androidx.camera.camera2.pipe

@JvmInline value class CameraError(val value: Int)
