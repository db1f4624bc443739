// Stand-in for CameraX's ImageUtil (androidx.camera.core.internal.utils): the failure of an image
// encode.
package androidx.camera.core.internal.utils

object ImageUtil {
    class CodecFailedException(message: String) : Exception(message)
}
