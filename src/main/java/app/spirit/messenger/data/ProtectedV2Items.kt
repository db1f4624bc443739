/*
 * A contact's protected gallery items as the Protected Mode v2 source (and the ProtectedSource the
 * v2 viewer reports its end through), for items whose media key the row holds sealed to the
 * protected-media vault (key version 2). The chat id is the contact id and the peer id the item id.
 * The checks run in ProtectedSealedToVaultLambda's bodies; the ciphertext is fetched through
 * ProtectedItems; the media key is opened with the vault secret, unwrapped by the keystore's
 * protected-media key (whose use the strong biometric check the viewer runs before each reveal
 * stands for).
 */
package app.spirit.messenger.data

import app.relay.storage.SpiritKeyring
import app.relay.storage.SpiritKeystore
import app.relay.storage.open
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GallerySealed
import app.spirit.identity.ProtectedBreachReason
import kotlinx.coroutines.flow.Flow

class ProtectedV2Items(val gallery: PhoneGallery) : ProtectedV2Source, ProtectedSource {

    override val protectedChanges: Flow<Long>
        get() = gallery.changes

    /** Runs body [classId] of the gallery's protected-item lambda for this contact and item. */
    private suspend fun body(contactId: String, id: String, classId: Int): Any? = gallery.io {
        ProtectedSealedToVaultLambda(gallery, contactId, id, null, classId.toByte()).invokeSuspend(Result.success(Unit))
    }

    /** Rows below key version 2 hold the key in the clear and open in the legacy viewer. */
    override suspend fun usesLegacyViewer(chatId: String, peerId: String): Boolean = body(chatId, peerId, 0) != true

    /** Checks the photo may still be viewed, fetches its ciphertext and snapshots its counters. */
    override suspend fun protectedV2Session(chatId: String, peerId: String): ProtectedV2Session {
        val quad = body(chatId, peerId, 4) as PhoneGalleryQuad
        gallery.protectedItems.prepareProtected(chatId, peerId)
        val entry = quad.a as GalleryEntry
        return ProtectedV2Session(entry.policy!!, quad.c.viewsUsed, quad.d.visibleMs, quad.c.strikes, quad.d.open, quad.b, null)
    }

    /** Opens the media key from the vault and decrypts the prepared ciphertext. */
    @Suppress("UNCHECKED_CAST")
    override suspend fun openProtectedV2(chatId: String, peerId: String, callback: MessengerCallback): AttachmentContent {
        val (media, sealedKey, blob) = body(chatId, peerId, 2) as Triple<GallerySealed, ByteArray, ByteArray>
        val bytes = gallery.io {
            val ring = gallery.vault?.keyring?.invoke() as SpiritKeyring?
                ?: throw UserFacingException("This protected item can't be opened on this phone now.")
            val key = try {
                val secret = ring.openVaultSecret(ring.keystore.unwrapCipher(SpiritKeystore.Purpose.ProtectedMedia))
                try {
                    open(secret, "protected-media-vault-v1", OrderRules.itemAad(chatId, peerId), sealedKey)
                } finally {
                    secret.fill(0)
                }
            } catch (e: Exception) {
                throw UserFacingException("This protected item can't be opened on this phone now.")
            }
            try {
                gallery.decryptBlob(blob, key, media.digest, media.size)
            } catch (e: Exception) {
                throw UserFacingException("This protected item failed its security check and can't be opened.")
            } finally {
                key.fill(0)
            }
        }
        return AttachmentContent("image/jpeg", bytes, null).also { callback.opened(it) }
    }

    override suspend fun protectedV2Progress(chatId: String, peerId: String, strikes: Int, visibleMs: Long, viewsUsed: Int) {
        gallery.io { gallery.protectedV2ProgressCounted(chatId, peerId, strikes, viewsUsed, visibleMs) }
    }

    /** A breach burns the item (that body takes the item id first) and drops its v2 record. */
    override suspend fun protectedV2Breach(chatId: String, peerId: String, reason: ProtectedBreachReason) {
        body(peerId, chatId, 1)
        body(chatId, peerId, 3)
    }

    // --- ProtectedSource, as the v2 viewer reaches it ----------------------

    override suspend fun prepareProtected(container: String, key: String) =
        gallery.protectedItems.prepareProtected(container, key)

    override suspend fun protectedSession(container: String, key: String): ProtectedV2Session =
        protectedV2Session(container, key)

    override suspend fun protectedVisible(container: String, key: String, millis: Long) =
        gallery.protectedItems.protectedVisible(container, key, millis)

    override suspend fun protectedViewCounted(container: String, key: String, count: Int) =
        gallery.protectedItems.protectedViewCounted(container, key, count)

    /** Any end closes the v2 session: its record is dropped, and a final deleting view burns the item. */
    override suspend fun protectedViewEnded(container: String, key: String, thumbnail: Boolean, leftApp: Boolean) {
        gallery.io { gallery.endProtectedView(key, thumbnail, leftApp, container) }
        body(container, key, 3)
    }

    /** The older breach callback carries no reason. */
    override suspend fun protectedBreach(container: String, key: String) =
        protectedV2Breach(container, key, ProtectedBreachReason.VIEWER_LIMIT_EXCEEDED)

    override suspend fun saveProtected(container: String, key: String): AttachmentContent? =
        if (gallery.io { gallery.protectedItems.entry(container, key).allowDownload }) openProtected(container, key) else null

    override suspend fun openProtected(container: String, key: String): AttachmentContent =
        openProtectedV2(container, key) { }
}
