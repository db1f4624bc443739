/*
 * A contact's protected gallery items as a ProtectedSource, for the camera-watched viewer of an
 * item whose media key the row holds in the clear (key version 1). The container is the contact id
 * and the key the item id. The media ciphertext is fetched once into the gallery's prepared map and
 * opened from there; views and visible time are kept in the gallery settings, and a breach or a
 * final deleting view burns the item.
 */
package app.spirit.messenger.data

import app.spirit.identity.GalleryEntry
import kotlinx.coroutines.flow.Flow

class ProtectedItems(val gallery: PhoneGallery) : ProtectedSource {

    override val protectedChanges: Flow<Long>
        get() = gallery.changes

    /** The contact's protected item, neither burned nor public. */
    @Throws(UserFacingException::class)
    fun entry(contactId: String, id: String): GalleryEntry = gallery.protectedRow(contactId, id).first

    /** Fetches the item's ciphertext once; a failed fetch is reported in the gallery's words. */
    override suspend fun prepareProtected(container: String, key: String) {
        val item = gallery.io { entry(container, key) }
        val client = gallery.client ?: throw UserFacingException("This protected item is no longer available.")
        if (gallery.prepared[key] != null) return
        val blob = try {
            gallery.net { client.prepareProtected(item) }
        } catch (e: GalleryProblem) {
            throw UserFacingException(e.message ?: "This protected item is no longer available.")
        }
        gallery.prepared[key] = blob
    }

    /**
     * The views used are the larger of the service's count and the local one; a visible time saved
     * and not yet cleared by the end of a view means the last session is still open.
     */
    override suspend fun protectedSession(container: String, key: String): ProtectedV2Session = gallery.io {
        val policy = entry(container, key).policy!!
        val remote = gallery.store.galleryView(container, key)
        val local = gallery.settings.setting("gallery_views:$container:$key")?.toIntOrNull() ?: 0
        val visible = gallery.settings.setting("gallery_visible:$container:$key")?.toLongOrNull()
        ProtectedV2Session(policy, maxOf(remote.viewsUsed, local), visible ?: 0L, remote.strikes, visible != null, false, null)
    }

    override suspend fun protectedVisible(container: String, key: String, millis: Long) {
        gallery.io { gallery.saveProtectedVisible(key, container, millis) }
    }

    override suspend fun protectedViewCounted(container: String, key: String, count: Int) {
        gallery.io { gallery.countProtectedView(container, key, count) }
    }

    /** Ends the session: the shown bytes are wiped, and a final deleting view burns the item. */
    override suspend fun protectedViewEnded(container: String, key: String, thumbnail: Boolean, leftApp: Boolean) {
        gallery.io {
            gallery.endProtectedView(key, thumbnail, leftApp, container)
            gallery.settings.saveSetting("gallery_visible:$container:$key", null)
        }
    }

    /** More viewers than allowed: the item is burned (its lambda takes the item id first). */
    override suspend fun protectedBreach(container: String, key: String) {
        gallery.io { ProtectedSealedToVaultLambda(gallery, key, container, null, 1).invokeSuspend(Result.success(Unit)) }
    }

    /** A copy to save only when the owner allowed downloads of the item. */
    override suspend fun saveProtected(container: String, key: String): AttachmentContent? =
        if (gallery.io { entry(container, key).allowDownload }) openProtected(container, key) else null

    override suspend fun openProtected(container: String, key: String): AttachmentContent = gallery.io {
        val sealed = entry(container, key).media?.takeIf { it.key.isNotEmpty() }
            ?: throw UserFacingException("This protected item can't be opened here.")
        val blob = gallery.prepared[key] ?: throw UserFacingException("This protected item is no longer available.")
        val bytes = try {
            gallery.open(sealed, blob)
        } catch (e: Exception) {
            throw UserFacingException("This protected item failed its security check and can't be opened.")
        }
        AttachmentContent("image/jpeg", bytes, null)
    }
}
