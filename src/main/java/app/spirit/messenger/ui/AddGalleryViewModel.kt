/*
 * Stages media for the own gallery and sends it: picked or in-app recorded videos (longer ones
 * through the trimmer, then cut to at most 30 seconds without re-encoding), picked photos (refit
 * and thumbnailed), the caption, audience, protection and download choices; submit adds each
 * staged item in turn. With a galleryId it edits that item's caption, download and protection.
 * The photo and video caps count what the gallery already holds.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.os.BundleCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryVisibility
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.messenger.data.GalleryMedia
import app.spirit.messenger.data.GallerySettings
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.VideoPrep
import app.spirit.messenger.data.addPhotos
import app.spirit.ui.screens.profile.AddGalleryUi
import app.spirit.ui.screens.profile.GalleryVisibilityUi
import app.spirit.ui.screens.profile.MediaAttachment
import app.spirit.ui.screens.profile.TrimUi
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddGalleryViewModel(
    val gallery: PhoneGallery,
    val ctx: Context,
    val galleryId: String?,
) : ViewModel() {

    val scope: CoroutineScope = viewModelScope

    val state = MutableStateFlow(
        AddGalleryUi(
            photosLeft = MAX_PHOTOS,
            videosLeft = MAX_VIDEOS,
            selected = emptyList(),
            visibility = GalleryVisibilityUi.Contacts,
            caption = "",
            protectedView = false,
            viewSeconds = 10,
            viewSecondsChoices = listOf(5, 10, 15, 30, 60),
            allowDownload = false,
            busy = false,
            progress = null,
            error = null,
            editing = galleryId != null,
        ),
    )

    /** The trimmer's state while a long video is being cut; null otherwise. */
    val trim = MutableStateFlow<TrimUi?>(null)

    /** Becomes true once the items are in the gallery, and the route closes. */
    val done = MutableStateFlow(false)

    /** The long video the trimmer is open for. */
    var trimming: Uri? = null

    /** The staged media by the id shown on screen, in the order they were added. */
    private val staged = LinkedHashMap<String, GalleryMedia>()

    init {
        scope.launch {
            val bodies = withContext(Dispatchers.IO) { gallery.ownEntries() }.filter { !it.first.cover }
            val photos = bodies.count { it.first.entry.kind == GalleryKind.Photo }
            val videos = bodies.count { it.first.entry.kind == GalleryKind.Video }
            state.update { it.copy(photosLeft = MAX_PHOTOS - photos, videosLeft = MAX_VIDEOS - videos) }
            galleryId?.let { id ->
                bodies.firstOrNull { it.first.entry.id == id }?.first?.entry?.let { entry ->
                    state.update {
                        it.copy(
                            caption = entry.caption.orEmpty(),
                            visibility = if (entry.public) GalleryVisibilityUi.Everyone else GalleryVisibilityUi.Contacts,
                            allowDownload = entry.allowDownload,
                            protectedView = entry.policy != null,
                            viewSeconds = entry.policy?.photoSeconds ?: it.viewSeconds,
                        )
                    }
                }
            }
        }
    }

    /** Free slots of [kind], less what is staged already. */
    fun left(kind: GalleryKind): Int {
        val ui = state.value
        val staged = staged.values.count { it.kind == kind }
        return (if (kind == GalleryKind.Photo) ui.photosLeft else ui.videosLeft) - staged
    }

    /** Runs [block] with the screen busy and [label] shown; a failure shows as the error. */
    suspend fun <T> busy(label: String, block: suspend () -> T): T? {
        state.update { it.copy(busy = true, progress = label, error = null) }
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.update { it.copy(error = e.message ?: "That couldn't be added.") }
            null
        } finally {
            state.update { it.copy(busy = false, progress = null) }
        }
    }

    /** Reads and refits a picked photo; null when it can't be read. */
    suspend fun importPhoto(uri: Uri): GalleryMedia? = withContext(Dispatchers.Default) {
        val bytes = PickedPhotoLoader(ctx, uri, 0)() ?: return@withContext null
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null
        val thumb = PhotoPrep.thumbnail(bitmap)
        GalleryMedia(GalleryKind.Photo, bytes, thumb, bitmap.width, bitmap.height, 0L, false).also { bitmap.recycle() }
    }

    /** Stages [media] and shows its thumbnail. */
    fun add(media: GalleryMedia) {
        val id = UUID.randomUUID().toString()
        staged[id] = media
        val thumb = media.thumbJpeg?.let { BundleCompat.decodePreview(240, it) }
        state.update { it.copy(selected = it.selected + MediaAttachment(id, media.kind == GalleryKind.Video, thumb), error = null) }
    }

    fun onPhotoPicked(uri: Uri?) {
        if (uri == null) return
        scope.launch { addPhotos(listOf(uri)) }
    }

    fun onVideoPicked(uri: Uri?) {
        if (uri == null) return
        scope.launch { RedeemViewModelOnCheck5(0L).onVideo(this@AddGalleryViewModel, uri) }
    }

    /** The in-app recorder wrote [file]; it goes through the same intake as a picked video. */
    fun onRecorded(file: File, context: Context) {
        if (!file.exists() || file.length() == 0L) return
        onVideoPicked(Uri.fromFile(file))
    }

    fun videoDurationMs(uri: Uri): Long? = VideoPrep.durationMs(ctx, uri)

    fun videoFrame(uri: Uri): ByteArray? = VideoPrep.frameAt(ctx, uri, 0L)

    /** Cuts at most 30 seconds from [startMs] and stages the clip. */
    suspend fun prepareVideo(uri: Uri, startMs: Long) {
        val media = busy("Preparing video\u2026") {
            withContext(Dispatchers.IO) {
                val dir = File(ctx.cacheDir, "gallery-prep").apply { mkdirs() }
                val out = File(dir, UUID.randomUUID().toString() + ".mp4")
                try {
                    val prepared = VideoPrep.prepareForChat(ctx, uri, startMs, out)
                    val draft = prepared.draft
                    GalleryMedia(GalleryKind.Video, out.readBytes(), draft.thumbnail, draft.width, draft.height,
                        draft.durationMs, !prepared.hasSound)
                } finally {
                    out.delete()
                }
            }
        }
        if (media != null) add(media)
    }

    fun onTrimCancel() {
        trimming = null
        trim.value = null
    }

    fun onTrimStart(startMs: Long) = trim.update { it?.copy(startMs = startMs.coerceIn(0L, maxOf(0L, it.durationMs - VideoPrep.MAX_MS))) }

    fun onTrimDone() {
        val uri = trimming ?: return
        val start = trim.value?.startMs ?: 0L
        trimming = null
        trim.value = null
        scope.launch { prepareVideo(uri, start) }
    }

    fun onRemoveSelected(id: String) {
        staged.remove(id)
        state.update { it.copy(selected = it.selected.filter { m -> m.id != id }) }
    }

    fun onVisibility(visibility: GalleryVisibilityUi) = state.update {
        // Protection applies to contact-only items alone.
        it.copy(visibility = visibility, protectedView = it.protectedView && visibility == GalleryVisibilityUi.Contacts)
    }

    fun onCaption(caption: String) = state.update { it.copy(caption = caption.take(200)) }

    fun onProtected(on: Boolean) = state.update {
        it.copy(protectedView = on && it.visibility == GalleryVisibilityUi.Contacts, allowDownload = it.allowDownload && !on)
    }

    fun onViewSeconds(seconds: Int) = state.update { it.copy(viewSeconds = seconds) }

    fun onAllowDownload(allow: Boolean) = state.update { it.copy(allowDownload = allow && !it.protectedView) }

    /** Adds every staged item (or saves the edited one) and closes; a failure keeps what is left staged. */
    fun onSubmit() {
        val ui = state.value
        if (ui.busy) return
        val policy = if (ui.protectedView) {
            ProtectedMediaPolicy(false, 1, 1, ui.viewSeconds, ProtectedMediaPolicy.Absence.Conceal, true, false, 1)
        } else {
            null
        }
        scope.launch {
            busy("Adding to your gallery\u2026") {
                val id = galleryId
                if (id != null) {
                    gallery.updateItem(id, ui.caption.ifBlank { null }, ui.allowDownload, policy, ui.visibility == GalleryVisibilityUi.Everyone)
                } else {
                    val settings = GallerySettings(
                        if (ui.visibility == GalleryVisibilityUi.Everyone) GalleryVisibility.Everyone else GalleryVisibility.Contacts,
                        ui.caption.ifBlank { null },
                        policy,
                        ui.allowDownload,
                    )
                    for ((key, media) in staged.entries.toList()) {
                        gallery.add(media, settings)
                        staged.remove(key)
                        state.update { it.copy(selected = it.selected.filter { m -> m.id != key }) }
                    }
                }
                done.value = true
            }
        }
    }

    companion object {
        const val MAX_PHOTOS = 20
        const val MAX_VIDEOS = 6
    }
}
