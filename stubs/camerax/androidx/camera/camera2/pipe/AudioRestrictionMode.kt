// Stand-in for camera-pipe's AudioRestrictionMode (androidx.camera.camera2.pipe): which sounds the
// camera may make while recording (the platform's CameraDevice.AUDIO_RESTRICTION_* value).
package androidx.camera.camera2.pipe

@JvmInline value class AudioRestrictionMode(val value: Int)
