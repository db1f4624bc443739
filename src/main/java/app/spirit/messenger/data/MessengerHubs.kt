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
import app.spirit.identity.Json
import app.spirit.identity.asObject
import app.spirit.identity.string
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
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
 * null. The flag tells whether a video ran past the 30 seconds a protected video keeps ([overlong], of the picked one).
 */
internal fun ConversationViewModel.preparePhoto(
    photo: () -> AttachmentDraft?,
    cancel: () -> Unit,
    overlong: Boolean,
): Pair<AttachmentDraft?, Boolean> {
    val draft = photo()
    if (draft == null) {
        cancel()
        return Pair(null, false)
    }
    return Pair(draft, draft.type == AttachmentType.Video && overlong)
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

/*
 * The continuation-passing forms PublishLambda's bodies call: each starts the suspending call
 * with the lambda as its continuation and gives back its result, or COROUTINE_SUSPENDED.
 */

/** A signed gallery request ([nowSeconds] the gallery's request time), answered with the response. */
internal fun GalleryClient.signed(
    method: String, path: String, body: ByteArray?, contentType: String?, key: PhoneGallery.Key, nowSeconds: Long,
    cont: Continuation<Any?>,
): Any? = suspend { signed(method, path, body, contentType, key, nowSeconds) }.startCoroutineUninterceptedOrReturn(cont)

/**
 * Reserves a gallery item of [length] bytes with [contentType] (sealed or public, with a video's
 * length and a private item's token when given); the answer is the new item's id.
 */
internal fun GalleryClient.reserve(
    contentType: String, sealed: Boolean, length: Long, durationMs: Long?, token: String?, key: PhoneGallery.Key,
    nowSeconds: Long, cont: Continuation<Any?>,
): Any? = suspend {
    val body = Json.stringify(mapOf(
        "contentType" to contentType, "sealed" to sealed, "length" to length, "durationMs" to durationMs, "token" to token,
    ).filterValues { it != null }).toByteArray()
    string("id", asObject(Json.parse(signed("POST", "/v1/items", body, "application/json", key, nowSeconds).text)))
}.startCoroutineUninterceptedOrReturn(cont)

/** [block] run through the gallery's failure wording, with [cont] as its continuation. */
@Suppress("UNCHECKED_CAST")
internal fun <T> PhoneGallery.net(block: suspend () -> T, cont: Continuation<Any?>): T =
    suspend { net(block) }.startCoroutineUninterceptedOrReturn(cont as Continuation<T>) as T
