/*
 * Backs a gallery viewer. Creation loads the owner's item list, then show publishes one item's
 * metadata and any cached bitmap into state, and decode fetches its bytes. Videos land in video;
 * photos are decoded through GalleryThumbs and applied only if still current.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.GalleryKind
import androidx.compose.ui.graphics.AndroidImageBitmap
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.GalleryItemView
import app.spirit.messenger.data.media
import app.spirit.messenger.data.remove
import kotlin.coroutines.cancellation.CancellationException
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.ui.screens.profile.GalleryViewerUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GalleryViewerViewModel(
    internal val gallery: PhoneGallery,
    internal val owner: GalleryOwner,
    startId: String,
    title: String?,
) : ViewModel() {

    /**
     * Placeholders until the item list loads; mine holds only when the owner
     * has neither a contact id nor a profile id.
     */
    val state = MutableStateFlow(
        GalleryViewerUi(
            position = 1,
            count = 1,
            video = false,
            everyone = false,
            protected = false,
            caption = null,
            ownerName = title.orEmpty(),
            allowDownload = false,
            viewSeconds = null,
            image = null,
            loading = false,
            error = null,
            mine = owner.contactId == null && owner.profileId == null,
            confirmingRemove = false,
            busy = false,
        ),
    )

    /** Bytes of the open item; wiped when switching items and when cleared. */
    val video = MutableStateFlow<ByteArray?>(null)
    val saveRequest = MutableStateFlow<AttachmentContent?>(null)
    internal var items: List<GalleryItemView> = emptyList()
    internal var currentId = startId

    internal val removed = MutableStateFlow(false)

    init {
        // show runs only after items is filled; an earlier show call finds no index and returns.
        // The list is loaded again on each change of the gallery: an edit that changed the item's
        // audience gave it a new id in its old place, which the viewer follows.
        viewModelScope.launch {
            gallery.changes.collect {
                val at = items.indexOfFirst { it.id == currentId }
                items = itemsOf(gallery, owner)
                val item = items.firstOrNull { it.id == currentId } ?: items.getOrNull(at) ?: return@collect show(currentId)
                // An unchanged item is left as shown (a playing video goes on).
                val shown = state.value
                if (at < 0 || item.id != currentId || item.caption != shown.caption || item.public_ != shown.everyone ||
                    item.allowDownload != shown.allowDownload || item.protectedPolicy?.photoSeconds != shown.viewSeconds || items.size != shown.count) show(item.id)
            }
        }
    }

    /** Removes the shown item from the own gallery; the viewer closes once it is gone. */
    suspend fun remove() {
        state.value = state.value.copy(confirmingRemove = false, busy = true, error = null)
        try {
            gallery.remove(currentId)
            removed.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.value = state.value.copy(error = e.message ?: "That couldn't be removed. Try again.")
        } finally {
            state.value = state.value.copy(busy = false)
        }
    }

    fun cancelRemove() {
        state.value = state.value.copy(confirmingRemove = false)
    }

    override fun onCleared() {
        // Zero-fills the held bytes in place so they do not linger after the viewer ends.
        video.value?.fill(0)
    }

    fun show(id: String) {
        // An unknown id, or any id before items load, leaves the state untouched.
        val index = items.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return
        val item = items[index]
        currentId = item.id
        // The previous item's array is zeroed before the reference is dropped, not just released.
        video.value?.fill(0)
        video.value = null
        state.value = state.value.copy(
            position = index + 1,
            count = items.size,
            video = item.kind == GalleryKind.Video,
            everyone = item.public_,
            protected = item.isProtected(),
            caption = item.caption,
            allowDownload = item.allowDownload,
            viewSeconds = item.protectedPolicy?.photoSeconds,
            image = GalleryThumbs.get("${ownerKey(owner)}/${item.id}") as AndroidImageBitmap?,
            // Protected items of a contact wait; everything else is shown straight away.
            loading = item.isProtected() && owner.contactId != null,
            error = null,
        )
        // Mirrors loading: e.g. isProtected true with a contactId set starts no load here.
        if (!item.isProtected() || owner.contactId == null) decode(item)
    }

    /** Loads the item's bytes: videos go to [video], photos are decoded into the state. */
    private fun decode(item: GalleryItemView) {
        viewModelScope.launch {
            // A failed read ends the load quietly, leaving the state as show set it.
            val bytes = runCatching { gallery.media(owner, item.id) }.getOrNull()
                ?: return@launch
            if (item.kind == GalleryKind.Video) {
                if (currentId == item.id) video.value = bytes else bytes.fill(0)
                return@launch
            }
            val bitmap = GalleryThumbs.decode("${ownerKey(owner)}/${item.id}", bytes)
            // The user may move on while decoding: open A, switch to B, and A's late bitmap must
            // not replace B.
            if (currentId == item.id) {
                state.value = state.value.copy(image = bitmap as AndroidImageBitmap?)
            }
        }
    }
}
