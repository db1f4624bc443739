/*
 * Sends protected photos and pushes per-contact state (capabilities, the fallback key and the
 * gallery) to established contacts. Each share loop keeps a per-contact marker in settings or on
 * the contact record, so an item is sent again only after it changes. Cancellation is always
 * rethrown, while other failures are swallowed so one contact's error does not stop the rest. The
 * marker is written only after a send succeeds, which means a failed send is retried on the next
 * call.
 */
package app.spirit.messenger.data

import app.relay.storage.ContactIdentity
import app.relay.storage.SecureDatabase
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryShare
import app.spirit.identity.GalleryShop
import app.spirit.identity.ProtectedMediaPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.CancellationException

class Messenger(
    val store: SecureDatabase,
    val spiritStore: SecureDatabase? = null,
    val version: MutableStateFlow<Long>,
) : ProtectedV2Source, ProtectedSource {
    /**
     * Only this class can assign it. shareGallery copies it into a local once, so a concurrent
     * change cannot swap the controller partway through the loop.
     */
    @Volatile
    var gallery: PhoneGallery? = null
        private set

    suspend fun sendProtectedPhoto(
        contactId: String,
        draft: AttachmentDraft,
        identityPolicy: ProtectedMediaPolicy,
    ) {
        if (draft.type != AttachmentType.Photo) {
            throw UserFacingException("Only photos can be sent protected for now.", null)
        }
        // The returned record is discarded. The call exists only to throw UserFacingException for
        // a missing, blocked or not yet accepted contact before anything is prepared.
        work {
            sendableContact(contactId)
        }
        prepareAndSend(
            contactId,
            draft,
            null,
            identityPolicy,
        )
    }

    internal fun sendableContact(contactId: String): ContactIdentity {
        // Blocked contacts are treated as missing and get the same message.
        val record = store.contact(contactId)?.takeIf { !it.blocked }
            ?: throw UserFacingException("This contact no longer exists.", null)
        if (!record.established) {
            throw UserFacingException("You can send messages once @${record.username} accepts.", null)
        }
        return record
    }

    suspend fun setAllPrivateChats(enabled: Boolean) {
        work {
            store.saveSetting("private_chats", if (enabled) "1" else "0")
        }
    }

    suspend fun shareCapabilities() {
        val identityStore = spiritStore
        // The flags are stored colon-separated. For example, "1:0" gives private true and schedule
        // false. A missing setting gives an empty list, so both flags are false.
        val capabilities = store.setting("spirit_own_caps")?.split(":").orEmpty()
        val private = capabilities.getOrNull(0) == "1"
        val schedule = capabilities.getOrNull(1) == "1"
        val version = if (identityStore != null) 3 else 2
        // With the identity store, the marker carries the flags, for example "3:1:0", so changing
        // either flag makes every contact receive the capabilities again. Without it, the marker
        // is just "2".
        val current = if (identityStore != null) "3:${if (private) 1 else 0}:${if (schedule) 1 else 0}" else version.toString()
        for (identity in store.contacts()) {
            if (!identity.established || identity.blocked) continue
            val key = "caps_sent:${identity.contactId}"
            val sent = store.setting(key)
            if (sent == current) continue
            // Without the identity store, contacts already sent version 2 or later are skipped.
            if (identityStore == null && (sent?.toIntOrNull() ?: 0) >= 2) continue
            try {
                sendControl(identity, ContactMessage.Capabilities(version, private, schedule))
                // If the send throws, this line is never reached, so that contact is retried on
                // the next call.
                store.saveSetting(key, current)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    // Sends our fallback key to every established contact that has not received it yet.
    suspend fun shareFallbackKeys() {
        val record = me()
        // Nothing is sent unless both the key and its signature exist.
        val fallback = record.ownFallbackKey ?: return
        val signature = record.ownFallbackSignature ?: return
        for (identity in store.contacts()) {
            if (identity.sentOwnFallback || !identity.established) continue
            try {
                val requests = exchange()
                val exchange = exchangeContact(identity)
                requests.sendKeys(exchange, fallback, signature)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                continue
            }
            // This save is in a separate try. If it fails after a successful send, sentOwnFallback
            // stays false and the key is sent again on the next call.
            try {
                store.saveContact(identity.copy(sentOwnFallback = true))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
    }

    // Sends the current gallery to contacts that have not received this version yet.
    suspend fun shareGallery() {
        val controller = gallery ?: return
        // A failure while preparing aborts the whole share and leaves every gallery_sent marker
        // unchanged.
        try { controller.beforeShare() } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return
        }
        for (identity in store.contacts()) {
            if (!identity.established || identity.blocked) continue
            val id = identity.contactId
            // The version is read for each contact. If it is missing or not numeric, every contact
            // is skipped.
            val version = controller.settings.setting("gallery_version")?.toLongOrNull() ?: continue
            val sent = controller.settings.setting("gallery_sent:$id")?.toLongOrNull()
            // For example, sent 4 with version 5 sends again, while sent 5 is skipped. A contact
            // with no marker always receives the gallery.
            if (sent != null && sent >= version) continue
            val hidden = controller.store.galleryMarks(id, "withheld")
            val owned = controller.ownEntries().map { it.first }
            // The cover and any entries withheld from this contact are left out, and the rest are
            // ordered by position. The cover travels separately and is not filtered by the
            // withheld marks.
            val entries = owned
                .filter { !it.cover && it.entry.id !in hidden }
                .sortedBy { it.position }
                .map { it.entry }
            val cover = owned.firstOrNull { it.cover }?.entry
            // A shop card is attached only when gallery_show_shop is "1" and the card splits on
            // '|' into exactly two parts. For example, "a|b" gives GalleryShop("a", "b").
            // Otherwise shop is null.
            val shop = controller.settings.setting("gallery_show_shop")
                ?.takeIf { it == "1" }
                ?.let { controller.settings.setting("gallery_shop_card")?.split('|')?.takeIf { it.size == 2 }?.runCatching { GalleryShop(this[0], this[1]) }?.getOrNull() }
            val share = GalleryShare(
                version,
                controller.settings.setting("gallery_name"),
                controller.settings.setting("gallery_bio"),
                cover,
                shop,
                entries,
            )
            val message = ContactMessage.Gallery(share)
            try { sendControl(identity, message) } catch (error: CancellationException) { throw error } catch (_: Exception) { continue }
            try { controller.settings.saveSetting("gallery_sent:$id", share.version.toString()) } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        }
    }

}
