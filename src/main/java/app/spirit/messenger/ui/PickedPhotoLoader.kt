/*
 * Loads a photo picked by Uri and processes it into image bytes on the Default dispatcher, reading
 * the whole prepared stream into memory before refitting or square-cropping it.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import app.spirit.messenger.data.PhotoPrep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickedPhotoLoader(
    private val context: Context,
    private val uri: Uri,
    private val classId: Byte,
) {
    /**
     * A null from either PhotoPrep step becomes an IllegalStateException, so callers receive bytes
     * or an exception.
     */
    public suspend operator fun invoke(): ByteArray? = withContext(Dispatchers.Default) {
        // The draft gives the encoded bytes, or a stream that use closes even when reading fails.
        val bytes = when (val content = (PhotoPrep.fromUri(context, uri) ?: throw IllegalStateException("Couldn't open that photo.", null))
            .open.invoke()) { is ByteArray -> content; else -> (content as java.io.InputStream).use { it.readBytes() } }
        // Variant 0 refits the photo, any other variant crops it square.
        when (classId) {
            0.toByte() -> PhotoPrep.refit(bytes)
            else -> PhotoPrep.squareFrom(Int.MAX_VALUE, bytes)
        } ?: throw IllegalStateException("Couldn't open that photo.", null)
    }
}
