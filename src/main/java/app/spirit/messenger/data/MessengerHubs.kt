/*
 * Members the R8 lambda hubs call on the messenger, its view models and its holders, written from
 * those calls: removing the profile photo, reading a picked cover photo, trimming a chat video,
 * preparing a protected draft, the protected-send scan check and the keystore runner's biometric
 * unlock.
 */
package app.spirit.messenger.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import app.relay.storage.SpiritKeystore
import app.spirit.identity.GalleryKind
import app.spirit.messenger.spiritmode.AndroidXSpiritAuthenticator
import app.spirit.messenger.spiritmode.SpiritAuthPurpose
import app.spirit.messenger.spiritmode.SpiritAuthResult
import android.hardware.camera2.CameraDevice
import app.spirit.messenger.ui.CameraRecorder
import app.spirit.messenger.ui.ConversationViewModel
import app.spirit.messenger.ui.ProfilePictureViewModel
import app.spirit.messenger.variant.ChatVideoMessagesSource
import app.spirit.ui.screens.profile.TrimUi
import com.google.zxing.Result
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The remove action of the profile picture screen: the photo goes and the contacts are told. */
fun ProfilePictureViewModel.onRemove() {
    onPicture {
        runCatching {
            photos.removeProfilePhoto()
            true
        }
    }
}

/** A picked cover photo from [uri] as gallery media (JPEG and its thumbnail); null when unreadable. */
fun OrderRules.forGallery(context: Context, uri: Uri): GalleryMedia? {
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    return try {
        GalleryMedia(GalleryKind.Photo, bytes, PhotoPrep.thumbnail(bitmap), bitmap.width, bitmap.height, 0L, false)
    } finally {
        bitmap.recycle()
    }
}

/**
 * Prepares the chosen video from [startMs] for sending; the trimmer closes once it is ready. A
 * failure stays in the trimmer as its error, with the trimmer usable again.
 */
internal suspend fun ConversationViewModel.trimVideo(source: ChatVideoMessagesSource, startMs: Long) {
    try {
        prepareVideo(source, startMs)
        videoTrim.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = (e as? UserFacingException)?.message ?: "Couldn't prepare that video."
        val trim = videoTrim.value as TrimUi?
        videoTrim.value = trim?.copy(busy = false, error = message)
        if (trim == null) error.value = message
    }
}

/**
 * Reads the picked attachment for a protected send. Without one, [cancel] runs and the draft is
 * null. The flag tells whether a video runs past the 30 seconds a protected video keeps.
 */
internal fun ConversationViewModel.preparePhoto(
    photo: () -> AttachmentDraft?,
    cancel: () -> Unit,
): Pair<AttachmentDraft?, Boolean> {
    val draft = photo()
    if (draft == null) {
        cancel()
        return Pair(null, false)
    }
    return Pair(draft, draft.type == AttachmentType.Video && draft.durationMs > 30_000L)
}

/** Whether a protected send is watched by the viewer scan: with a Spirit Mode store on this phone. */
fun Messenger.needsScan(): Boolean = spiritStore != null

/**
 * The keystore runner built as Result(authenticator, keystore holder, 9): unwraps the [purpose]
 * key's cipher from the keystore (holder of the context and the keystore namespace) and asks for
 * strong biometrics with it.
 */
suspend fun Result.run(purpose: SpiritKeystore.Purpose): SpiritAuthResult {
    val authenticator = text as AndroidXSpiritAuthenticator
    val holder = resultMetadata as Result
    val cipher = withContext(Dispatchers.IO) {
        SpiritKeystore(holder.resultMetadata as String).unwrapCipher(purpose)
    }
    return authenticator.authenticate(SpiritAuthPurpose.valueOf(purpose.name), cipher)
}

/**
 * The open callback of the recorder's camera: the opened device is kept and a preview session on
 * the preview surface starts. [done] runs, on the main thread, on every path where the camera does
 * not come up (no preview surface, a failed session, a disconnect or an error).
 */
fun CameraRecorder.open(done: () -> Unit): CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
    override fun onOpened(camera: CameraDevice) {
        device = camera
        val surface = preview
        if (surface == null) {
            main.execute(done)
            return
        }
        startSession(listOf(surface), CameraDevice.TEMPLATE_PREVIEW, done) {}
    }

    override fun onDisconnected(camera: CameraDevice) {
        camera.close()
        if (device === camera) device = null
        main.execute(done)
    }

    override fun onError(camera: CameraDevice, error: Int) {
        onDisconnected(camera)
    }
}

/** The chats list's refresh: one sync round that pulls from every contact's mailbox. */
suspend fun Messenger.refresh() = sync { true }
