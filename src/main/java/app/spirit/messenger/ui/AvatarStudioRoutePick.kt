/*
 * A picture the user picked from the gallery, read from its Uri and prepared as a JPEG when the
 * caller asks for it: for Avatar Studio's photo step (id 0, fitted to 1024 px) or as the profile
 * picture (other ids, 256 px and at most 32 KB). PinChooserLambda6 builds it from the picker's Uri.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.asImageBitmap
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.setOwnPhoto
import app.spirit.ui.screens.profile.AvatarStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class AvatarStudioRoutePick(
    private val context: Context,
    private val uri: Uri,
    @Suppress("unused") private val continuation: Any?,
    private val classId: Byte,
) : suspend () -> ByteArray? {
    /** The prepared JPEG, or null when the picture can't be read or decoded. */
    override suspend fun invoke(): ByteArray? = withContext(Dispatchers.IO) {
        val original = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
        if (classId.toInt() == 0) PhotoPrep.refit(original) else PhotoPrep.make(original)
    }
}

/** Takes the picture [load] gives as the studio's photo: it goes with the next request, and the wizard moves on to the style. */
suspend fun AvatarStudioViewModel.onImport(load: suspend () -> ByteArray?) {
    val bytes = load()
    if (bytes == null) {
        state.update { it.copy(error = "That photo couldn't be used. Please choose another one.") }
        return
    }
    photoBytes = bytes
    val shown = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    state.update { it.copy(photo = shown, error = null, step = AvatarStep.Style) }
}

/** Makes the picked picture this account's profile picture, and sends it to the contacts. */
fun ProfilePictureViewModel.onPicture(pick: AvatarStudioRoutePick) = onPicture {
    pick()?.let { jpeg -> runCatching { photos.setOwnPhoto(jpeg, false); photos.publishProfilePhoto(); true } }
}
