/*
 * Gallery, contact-QR, market and attachment steps that each check their input, call the network
 * client and then write the result to the local store. Adding to the gallery counts and limits the
 * existing entries, uploads the media and writes a row into gallery_own. The thumb reader later
 * reads that row back, and caches fetched thumbs up to MAX_THUMB in the database or in the
 * publicThumbs map. Re-sharing an attachment opens its sealed record, saves it as ready and
 * re-sealed, then queues a fresh envelope through the outbox, inFlight and submit, in that order.
 * The market calls resolve the shop first and pass it to every client call.
 */
package app.spirit.messenger.data

import app.relay.crypto.PinLayer
import android.content.ContentValues

import app.relay.storage.AttachmentState
import app.relay.storage.MessageKind
import app.relay.storage.OutboxEntry
import app.relay.storage.OutgoingState
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryOwnEntry
import app.spirit.identity.GalleryText
import app.spirit.identity.GalleryVisibility
import app.spirit.identity.ListingDraft
import app.spirit.identity.ProtectedMediaPolicy

import net.zetetic.database.sqlcipher.SQLiteDatabase

import java.util.concurrent.CancellationException

/** Validate, upload and record an own gallery entry, then fan the share out. */
suspend fun PhoneGallery.addOwnItem(
    media: GalleryMedia,
    settings: GallerySettings,
) {
    val visibility = settings.visibility
    val kind = media.kind
    SendGate.check()
    val existing = ownEntries()
    // Covers are left out, so the count limits and the new position depend only on body entries.
    val bodies = existing.filter { !it.first.cover }
    // The check is >= against stored entries, so with 20 photos already present the next photo is
    // refused.
    if (kind == GalleryKind.Photo &&
        bodies.count { it.first.entry.kind == GalleryKind.Photo } >= 20
    ) {
        throw GalleryProblem("Your gallery already has 20 photos. Remove one to add another.")
    }
    if (kind == GalleryKind.Video &&
        bodies.count { it.first.entry.kind == GalleryKind.Video } >= 6
    ) {
        throw GalleryProblem("Your gallery already has 6 videos. Remove one to add another.")
    }
    // The cap is 30,500 ms, half a second over the 30 seconds the message names, so a 30,400 ms
    // clip still passes.
    if (kind == GalleryKind.Video && media.durationMs > 30_500L) {
        throw GalleryProblem("Gallery videos can be up to 30 seconds.")
    }
    // A null or blank caption becomes null without error; a non-blank caption that
    // GalleryText.clean returns null for throws instead.
    val cleanCaption = settings.caption?.takeIf { it.isNotBlank() }?.let {
        GalleryText.clean(it, 200, true)
            ?: throw GalleryProblem("That caption can't be used.")
    }

    // Protected media only applies to contact-only photos.
    val policy = settings.protectedPolicy?.takeIf {
        visibility == GalleryVisibility.Contacts && kind == GalleryKind.Photo
    }
    // Downloading is dropped whenever a protected policy applies, so the upload never asks for
    // both.
    val entry = upload(
        media = media,
        contentType = media.kind.wire,
        public = visibility == GalleryVisibility.Everyone,
        caption = cleanCaption,
        allowDownload = settings.allowDownload && policy == null,
        policy = policy,
    )
    // New entries go after the last non-cover entry.
    val order = (bodies.maxOfOrNull { it.first.position } ?: 0L) + 1L
    val data = PinLayer.encodeOwn(GalleryOwnEntry(entry, false, order, clock()))
    // CONFLICT_REPLACE overwrites any existing row with the same id as a whole.
    store.db.insertWithOnConflict(
        "gallery_own",
        null,
        ContentValues().apply {
            put("id", entry.id)
            put("position", order)
            put("data", data)
            // Protected photos store a null thumb here, and thumb() also returns null for entries
            // that carry a policy.
            put("thumb", media.thumbJpeg.takeIf { policy == null })
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )
    changedShare(entry.public)
}

/** Uploads [media] as the gallery cover, then drops the cover held so far, here and on the service. */
suspend fun PhoneGallery.replaceCover(media: GalleryMedia, visibility: GalleryVisibility) {
    // A share only accepts a photo cover without a protected policy.
    if (media.kind != GalleryKind.Photo) throw GalleryProblem("The cover must be a photo.")
    val old = ownEntries().filter { it.first.cover }
    val entry = upload(media, media.kind.wire, visibility == GalleryVisibility.Everyone, null, false, null)
    store.db.insertWithOnConflict(
        "gallery_own",
        null,
        ContentValues().apply {
            put("id", entry.id)
            put("position", 0L)
            put("data", PinLayer.encodeOwn(GalleryOwnEntry(entry, true, 0L, clock())))
            put("thumb", media.thumbJpeg)
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )
    settings.saveSetting("gallery_cover_visibility", visibility.wire)
    for ((own, _) in old) {
        store.db.delete("gallery_own", "id = ?", arrayOf(own.entry.id))
        // The new cover is already in place, so a failed remote delete only leaves an orphan item.
        val client = client ?: continue
        runCatching { client.delete(own.entry.id, enrolled(), nextTime()) }
    }
    changedShare(entry.public || old.any { it.first.entry.public })
}

/**
 * 64 × 1024 = 65,536 bytes; fetched thumbs larger than this are dropped and never cached.
 */
private const val MAX_THUMB = 64 * 1024

/**
 * The add-contact QR: a fresh Directory invite on this account plus this
 * device's fingerprint. Network failures surface as a [UserFacingException].
 */
suspend fun Messenger.buildQrContact(): String {
    val me = me()
    val invite = try {
        directory.createInvite(me.username, 1)
    } catch (e: Exception) {
        // Any failure while creating the invite is rethrown as a UserFacingException that carries
        // networkMessage's text.
        throw UserFacingException(Messenger.networkMessage(e), null)
    }
    val fingerprint = engine.publicIdentity().fingerprint
    val code = invite.code
    // Never hand out a QR the scanning phone would reject.
    val digits = fingerprint.let(QrPayload::digits)
    require(
        QrPayload.USERNAME.matches(me.username) && QrPayload.FINGERPRINT.matches(digits)
    ) { "invalid QR contact" }
    require(QrPayload.INVITE.matches(code)) { "invalid invite" }
    // The result has the form SPIRIT1:username:digits:code, with the fields already checked
    // against the QrPayload patterns.
    return "SPIRIT1:" + listOfNotNull(me.username, digits, code).joinToString(":")
}

/** Creates a listing, or edits [editing] against [expectedVersion]. */
suspend fun PhoneMarket.saveListing(
    draft: ListingDraft,
    editing: String?,
    expectedVersion: Long?,
): Pair<String, Long> {
    val shop = requireShop()
    // A new listing returns the client's pair unchanged; an edit pairs the existing id with the
    // row version the client returns.
    return if (editing == null) {
        client.createListing(shop.id, shop, draft)
    } else {
        // An edit without a version throws IllegalStateException before any network call.
        val version = checkNotNull(expectedVersion) { "row version needed" }
        editing to client.editListing(shop.id, shop, editing, draft, version)
    }
}

suspend fun PhoneMarket.uploadShopPhoto(photoId: String, photo: ByteArray): String {
    val shop = requireShop()
    // The returned hash also keys the local thumb cache as "m:<hash>".
    val photoHash = client.uploadPhoto(shop.id, shop, photoId, photo)
    // The thumb is cached locally whatever the network does; its upload is best effort.
    PhotoPrep.make(photo)?.let { thumb ->
        db.saveCachedThumb("m:$photoHash", thumb)
        try {
            client.uploadPhotoThumb(shop.id, shop, photoId, photoHash, thumb)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // The local cached thumb still serves.
        }
    }
    return photoHash
}

/**
 * Marks a stored attachment ready at the uploaded blob [localPath] and sends it to its contact
 * again. Returns false only when the record stays sealed.
 */
internal suspend fun Messenger.shareStoredAttachment(
    messageId: String,
    localPath: String,
): Boolean {
    // A missing attachment, or a contact that is missing or not established, returns true because
    // there is nothing to send.
    val stored = store.attachment(messageId) ?: return true
    val contact = store.contact(stored.contactId)?.takeIf { it.established } ?: return true
    var record = stored
    if (record.sealed != null) {
        // Without a chat lock or key the sealed record cannot be opened, so the result is false.
        val key = chatLock?.secretKey() ?: return false
        try {
            record = Messenger.openAttachmentRecord(contact, record, key)
        } finally {
            // The key bytes are zeroed in finally, so this happens even when opening throws.
            key.fill(0)
        }
    }
    if (record.sealed != null) return false
    val ready = record.copy(blob = localPath, state = AttachmentState.READY)
    // spiritSealAttachment is applied first and sealAttachment wraps its result before saving.
    store.saveAttachment(sealAttachment(contact, spiritSealAttachment(contact, ready)))
    val message = store.messages(ready.contactId).firstOrNull { it.messageId == messageId } ?: return true
    val wireId = message.wireId
    val payload =
        if (ready.kind == MessageKind.PROTECTED_PHOTO) {
            val protected = store.protectedMedia(messageId) ?: return true
            // A policy that fails to decode returns true without sending, although the ready
            // record is already saved.
            val policy =
                runCatching { ProtectedMediaPolicy.decode(protected.policy) }
                    .getOrNull() ?: return true
            ContactMessage.ProtectedMedia(
                wireId ?: messageId,
                Messenger.descriptor(ready),
                policy,
                message.replyTo,
                message.seq,
                message.periodId,
                true,
            ).encode()
        } else {
            ContactMessage.Attachment(
                wireId ?: messageId,
                Messenger.descriptor(ready),
                message.replyTo,
                message.seq,
                message.periodId,
                true,
            ).encode()
        }
    val envelope = encryptPayload(contact, payload)
    // The entry is queued as ENCRYPTED and tracked in inFlight under the envelope id before submit
    // runs.
    store.enqueueControl(
        OutboxEntry(
            envelope.id,
            messageId,
            contact.contactId,
            envelope.body,
            OutgoingState.ENCRYPTED,
            clock(),
            payload,
        ),
    )
    inFlight[envelope.id] = envelope
    submit(contact.contactId, envelope)
    return true
}

/**
 * A gallery entry's thumb: taken from memory or the database when cached,
 * otherwise fetched, size-checked and cached for next time.
 */
internal suspend fun PhoneGallery.thumb(
    owner: GalleryOwner,
    entryId: String,
): ByteArray? {
    // Without a client this returns null even when a cached thumb exists.
    val client = client ?: return null
    val profileId = owner.profileId
    // A null profileId selects the own or contact gallery path; otherwise the public-profile path
    // below runs.
    if (profileId == null) {
        val entry = entryOf(owner, entryId)
        if (entry == null || entry.policy != null) return null
        val contactId = owner.contactId
        // A null contactId means the owner's own gallery.
        val cached = if (contactId == null) {
            store.galleryOwn().firstOrNull { it.id == entryId }?.thumb
        } else {
            store.galleryOf(contactId).firstOrNull { it.id == entryId }?.thumb
        }
        if (cached != null) return cached
        val bytes = try {
            if (entry.public) {
                client.publicMedia(entryId, true)
            } else {
                val sealed = entry.thumb ?: return null
                // Private entries are fetched with their token, and the ciphertext is opened with
                // the sealed thumb key.
                val ciphertext = client.privateMedia(entryId, entry.token!!, true)
                open(sealed, ciphertext) ?: return null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (bytes.size > MAX_THUMB) return null
        if (contactId != null) {
            store.db.update(
                "gallery_contact",
                ContentValues().apply { put("thumb", bytes) },
                "contact_id = ? AND id = ?",
                arrayOf(contactId, entryId),
            )
            return bytes
        }
        // The own row is rewritten with its position and data unchanged and only the thumb filled
        // in; if the row is gone, nothing is written but the bytes are still returned.
        store.galleryOwn().firstOrNull { it.id == entryId }?.let { row ->
            store.db.insertWithOnConflict(
                "gallery_own",
                null,
                ContentValues().apply {
                    put("id", row.id)
                    put("position", row.position)
                    put("data", row.data)
                    put("thumb", bytes)
                },
                SQLiteDatabase.CONFLICT_REPLACE,
            )
        }
        return bytes
    }
    // Lookups run in the order memory, then the database under "p:<id>", then the network, and a
    // database hit also fills the memory map.
    if (publicEntry(profileId, entryId) == null) return null
    publicThumbs[entryId]?.let { return it }
    store.cachedThumb("p:$entryId")?.let {
        publicThumbs[entryId] = it
        return it
    }
    val fetched = try {
        // An oversized fetch becomes null, so it is neither cached nor returned.
        client.publicMedia(entryId, true).takeIf { it.size <= MAX_THUMB }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    } ?: return null
    publicThumbs[entryId] = fetched
    store.saveCachedThumb("p:$entryId", fetched)
    return fetched
}
