/*
 * Turns a camera JPEG and its rotation into processed image bytes on the Default dispatcher,
 * reading the prepared stream fully before refitting or square-cropping it.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.PhotoPrep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CameraPhotoLoader(
    private val jpeg: ByteArray,
    private val rotation: Int,
    private val classId: Byte,
) {
    /**
     * A null from either PhotoPrep step becomes an IllegalStateException, so this returns bytes or
     * throws.
     */
    public suspend operator fun invoke(): ByteArray? = withContext(Dispatchers.Default) {
        // The draft gives the encoded bytes, or a stream that use closes even if readBytes throws.
        val bytes = when (val content = PhotoPrep.fromCamera(rotation, jpeg).open.invoke()) {
            is ByteArray -> content; else -> (content as java.io.InputStream).use { it.readBytes() } }
        // Variant 0 refits the photo, any other variant crops it square.
        when (classId) {
            0.toByte() -> PhotoPrep.refit(bytes)
            else -> PhotoPrep.squareFrom(Int.MAX_VALUE, bytes)
        } ?: throw IllegalStateException("Couldn't take that photo.", null)
    }
}
