/*
 * Turns each decrypted envelope from a contact into local state: a MessageRecord to save for text,
 * attachments and protected media, or direct writes to the secure store for control messages such
 * as receipts, deletes, capability updates, privacy-mode negotiation, profile photos and gallery
 * events. handleContactMessage decrypts first, then dispatches on the ContactMessage subtype.
 * Pending downloads and protected-media bookkeeping go back to the caller through the two
 * callbacks instead of being written here. Several branches call changed() or backupOutOfDate()
 * after writing so that dependent state is refreshed. The profile-photo rate limit and the queue
 * of remote blob deletions live only in memory, in fields of this class.
 */
package app.spirit.messenger.data

import android.content.ContentValues

import app.relay.crypto.CryptoFailure
import app.relay.crypto.OrderSession
import app.relay.crypto.ReceivedEnvelope
import app.relay.network.AttachmentClient
import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageDirection
import app.relay.storage.MessageKind
import app.relay.storage.MessageRecord
import app.relay.storage.PrivacyState
import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.ProtectedMediaState
import app.relay.storage.Receipt
import app.relay.storage.RequestDirection
import app.relay.storage.RequestState
import app.relay.storage.SecureDatabase
import app.spirit.identity.AttachmentKind
import app.spirit.identity.BackupMarketOrders
import app.spirit.identity.ContactMessage
import app.spirit.identity.ContactRejectedException

import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.flow.MutableStateFlow

import net.zetetic.database.sqlcipher.SQLiteDatabase

/** Saves Messages and their relay state. */
class Messenger(
    private val store: SecureDatabase,
    private val relay: OrderSession,
    private val newId: () -> String,
    /** Optional attachment client; null when no attachment service is wired. */
    private val attachmentService: AttachmentClient? = null,
    /** Sanitizer applied to a contact's profile photo before it is cached.
     * A null result (or a failure) drops the photo. */
    private val photoSanitizer: (ByteArray) -> ByteArray? = { it },
    /** Optional Spirit-side local store. */
    spiritStore: SecureDatabase? = null,
    /** Optional vault seal for protected media openers. */
    private val spiritAccess: KeyringSpiritModeAccess? = null,
) : ProtectedV2Source, ProtectedSource {
    // Kept as a private property so that branches of handleContactMessage can tell whether a
    // separate Spirit store exists; a non-null value changes how capabilities are written and
    // whether protected-media openers are sealed.
    private val spiritStore: SecureDatabase? = spiritStore
    val version = MutableStateFlow(0L)

    /** Local Privacy Mode policy. */
    private val privacyPolicy: PhotoPrep = PhotoPrep(securityEnabled = false)

    /** Gallery plumbing; null when the gallery feature is not wired. */
    @Volatile
    private var gallery: PhoneGallery? = null

    /** Call event sink; null when calls are not wired. */
    @Volatile
    private var callEvents: ((String, ContactMessage.Call, Long) -> Unit)? = null

    /** Time a profile photo was last accepted per contact, so at most one
     * is accepted per contact per minute. In memory only. */
    private val photoAcceptedAt = HashMap<String, Long>()
    // Pairs of blob id and upload token, added when a DeleteBoth removes a stored row that had an
    // uploaded blob; it is a concurrent queue, so adding to it needs no lock.
    private val pendingUploadDeletes = ConcurrentLinkedQueue<Pair<String, String>>()

    /** Applies a received contact message. Returns the Message to save, if
     * any; pending media is handed to [onAttachmentPending]. */
    @Throws(CryptoFailure::class, ContactRejectedException::class, IOException::class)
    suspend fun handleContactMessage(
        identity: ContactIdentity,
        received: ReceivedEnvelope,
        now: Long,
        onProtectedSpiritMedia: (ProtectedMediaRecord) -> Unit,
        onAttachmentPending: (AttachmentRecord) -> Unit,
    ): MessageRecord? {
        // Decryption runs before the block check, so a blocked contact's envelope still goes
        // through exchange().receive and its failures still propagate as the declared exceptions.
        val contact = exchangeContact(identity)
        val message = exchange().receive(contact, received)
        // A blocked contact gets no record and no side effects from any branch, including control
        // messages.
        if (identity.blocked) return null
        return when (message) {
            is ContactMessage.Text -> {
                // The window decides visibility: when window.zzc is set the text is stored as an
                // empty string, but the row is still saved so sequence and wire id stay in the
                // history, and window.zza becomes visibleAfter.
                val window = incomingPeriod(now, identity.contactId, message.period, message.aware)
                MessageRecord(
                    id = received.native_.id(), contactId = identity.contactId,
                    direction = MessageDirection.INCOMING,
                    text = if (window.zzc) "" else message.text, state = "DECRYPTED",
                    createdAt = now, wireId = message.id, replyTo = message.replyTo,
                    seq = message.seq,
                    visibleAfter = window.zza,
                )
            }
            is ContactMessage.Call -> {
                // Calls produce no stored Message here; the event goes only to the sink, and is
                // dropped when no sink is set.
                callEvents?.invoke(identity.contactId, message, now)
                null
            }
            is ContactMessage.Attachment -> {
                val descriptor = message.attachment
                // The when is exhaustive over AttachmentKind, so a new kind fails to compile until
                // it is mapped to a MessageKind.
                val kind = when (descriptor.kind) {
                    AttachmentKind.Image -> MessageKind.PHOTO
                    AttachmentKind.Audio -> MessageKind.VOICE
                    AttachmentKind.File -> MessageKind.FILE
                    AttachmentKind.Video -> MessageKind.VIDEO
                }
                // Same window rule as text: when window.zzc is set, no download is queued, yet the
                // placeholder Message below is still returned.
                val window = incomingPeriod(now, identity.contactId, message.period, message.aware)
                // The pending record gets a fresh local id but reuses the envelope id as wireId,
                // which ties the download to the Message row built below; it expires 86_400_000 ms
                // (one day) after receipt.
                if (!window.zzc) onAttachmentPending(
                    AttachmentRecord(
                        id = newId(), wireId = received.native_.id(), contactId = identity.contactId,
                        kind = kind, mime = descriptor.mime,
                        name = descriptor.name, size = descriptor.size,
                        blobSize = descriptor.blobSize,
                        blob = descriptor.blob, token = descriptor.token,
                        key = descriptor.key, digest = descriptor.digest,
                        width = descriptor.width, height = descriptor.height,
                        durationMs = descriptor.durationMs, thumbnail = descriptor.thumbnail,
                        state = AttachmentState.PENDING,
                        expiresAt = now + 86_400_000,
                        wrappedKey = null,
                    ),
                )
                // Attachment Messages carry empty text; the content is reached through the kind
                // and the attachment record keyed by the same envelope id.
                MessageRecord(
                    id = received.native_.id(), contactId = identity.contactId,
                    direction = MessageDirection.INCOMING, text = "",
                    state = "DECRYPTED", createdAt = now, wireId = message.id,
                    replyTo = message.replyTo, kind = kind, seq = message.seq,
                    visibleAfter = window.zza,
                )
            }
            is ContactMessage.ProtectedMedia -> {
                // Protected media follows the attachment path but adds a ProtectedMediaRecord, and
                // it may replace the plain key with an opener sealed to the vault.
                val descriptor = message.attachment
                // When window.zzc is set, neither the download nor the protected-media record is
                // created; only the placeholder Message is returned.
                val window = incomingPeriod(now, identity.contactId, message.period, message.aware)
                if (!window.zzc) {
                    // Seal the embedded opener to the vault key when a Spirit
                    // store is present; otherwise the plain key is kept.
                    val sealedOpener = if (spiritStore != null) {
                        // A seal is made only when both a Spirit store and spiritAccess with a
                        // vault public key exist; any other case leaves sealedOpener null and the
                        // plain key in place.
                        spiritAccess?.vaultPublicKey()?.let { vaultPub ->
                            val opener = try { Base64.getDecoder().decode(descriptor.key) }
                            catch (_: Throwable) { null } ?: return@let null
                            // The context bytes join the contact id and the envelope id, so each
                            // sealed opener is bound to one contact and one message.
                            try {
                                Base64.getEncoder().encodeToString(
                                    spiritAccess.sealToVault(
                                        vaultPub,
                                        "protected-item|${identity.contactId}|${received.native_.id()}".toByteArray(),
                                        opener,
                                    ),
                                )
                            } catch (_: Exception) {
                                // A failed seal is not fatal: sealedOpener becomes null and the
                                // item falls back to the unsealed key with storage version 1.
                                null
                            } finally {
                                // The decoded opener bytes are zeroed in finally, so the raw key
                                // does not stay in memory whether sealing succeeds or throws.
                                opener.fill(0)
                            }
                        }
                    } else {
                        null
                    }
                    // When sealing worked, the stored key is blanked and only the sealed copy kept
                    // in the ProtectedMediaRecord can open the item; name and thumbnail are never
                    // stored for protected media.
                    onAttachmentPending(
                        AttachmentRecord(
                            id = newId(), wireId = received.native_.id(),
                            contactId = identity.contactId,
                            kind = MessageKind.PROTECTED_PHOTO, mime = descriptor.mime,
                            name = null, size = descriptor.size,
                            blobSize = descriptor.blobSize,
                            blob = descriptor.blob, token = descriptor.token,
                            key = if (sealedOpener != null) "" else descriptor.key,
                            digest = descriptor.digest,
                            width = descriptor.width, height = descriptor.height,
                            durationMs = if (descriptor.kind == AttachmentKind.Video) {
                                // Duration is kept only for video; an image always records 0 even
                                // if the descriptor carries a value.
                                descriptor.durationMs
                            } else {
                                0
                            },
                            thumbnail = null, state = AttachmentState.PENDING,
                            expiresAt = now + 86_400_000,
                            wrappedKey = null,
                        ),
                    )
                    // Incoming protected items are recorded with outgoing = false; storageVersion
                    // is 2 when a sealed opener is present, otherwise 1, so readers know where the
                    // key lives.
                    onProtectedSpiritMedia(
                        ProtectedMediaRecord(
                            messageId = received.native_.id(),
                            contactId = identity.contactId,
                            outgoing = false,
                            policy = message.policy.wireJson(),
                            updatedAt = now,
                            sealedOpener = sealedOpener,
                            storageVersion = if (sealedOpener != null) 2 else 1,
                        ),
                    )
                }
                // Returned whether or not the window suppressed the download, like the ordinary
                // attachment branch.
                MessageRecord(
                    id = received.native_.id(), contactId = identity.contactId,
                    direction = MessageDirection.INCOMING, text = "",
                    state = "DECRYPTED", createdAt = now, wireId = message.id,
                    replyTo = message.replyTo, kind = MessageKind.PROTECTED_PHOTO,
                    seq = message.seq, visibleAfter = window.zza,
                )
            }
            is ContactMessage.ProtectedMediaEvent -> {
                // The event is only applied to a protected photo this side sent; the lookup chain
                // yields null for an unknown wire id, an incoming row or a non-protected kind.
                val record = store.messageByWireId(identity.contactId, message.target)
                    ?.takeIf {
                        it.direction == MessageDirection.OUTGOING &&
                            it.kind == MessageKind.PROTECTED_PHOTO
                    }
                    ?.let { store.protectedMedia(it.messageId) }
                    ?.takeIf {
                        // An item already in BREACH is left alone, and an event whose id matches
                        // the stored eventId is a duplicate and is skipped, so repeated delivery
                        // does not bump updatedAt.
                        it.outgoing && it.state != ProtectedMediaState.BREACH &&
                            it.eventId != message.id
                    }
                if (record != null) {
                    // The event id is stored so that the same event arriving again is recognised
                    // by the check above.
                    store.saveProtectedMedia(
                        record.copy(
                            eventId = message.id,
                            updatedAt = now,
                            breachReason = message.reason?.wire,
                        ),
                    )
                    changed()
                }
                null
            }
            is ContactMessage.ProtectedMediaStatus -> {
                // A status message is applied at most once per outgoing protected photo: once
                // statusSent is true, later statuses are ignored.
                val record = store.messageByWireId(identity.contactId, message.target)
                    ?.takeIf {
                        it.direction == MessageDirection.OUTGOING &&
                            it.kind == MessageKind.PROTECTED_PHOTO
                    }
                    ?.let { store.protectedMedia(it.messageId) }
                    ?.takeIf { it.outgoing && !it.statusSent }
                if (record != null) {
                    store.saveProtectedMedia(record.copy(statusSentAt = now))
                    changed()
                }
                null
            }
            is ContactMessage.Capabilities -> {
                // Stored in the per-contact capability cache.
                spiritStore?.let {
                    // With a Spirit store, the whole capability row is replaced, including the
                    // spirit and protected_view flags.
                    val values = ContentValues()
                    values.put("contact_id", identity.contactId)
                    values.put("protected_media", message.protectedMedia)
                    values.put("spirit", if (message.spirit) 1 else 0)
                    values.put("protected_view", if (message.protectedView) 1 else 0)
                    it.db.insertWithOnConflict("contact_caps", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    // This returns from handleContactMessage itself, not only from the let block,
                    // so the primary-store write below is skipped.
                    return null
                }
                // Without a Spirit store, insert-ignore followed by update changes only
                // protected_media and keeps any other columns of an existing row; the transaction
                // makes the two statements apply together.
                val db = store.db
                db.beginTransaction()
                try {
                    val values = ContentValues()
                    values.put("contact_id", identity.contactId)
                    values.put("protected_media", message.protectedMedia)
                    db.insertWithOnConflict("contact_caps", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                    val update = ContentValues()
                    update.put("protected_media", message.protectedMedia)
                    db.update("contact_caps", update, "contact_id = ?", arrayOf(identity.contactId))
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                null
            }
            is ContactMessage.SpiritMode -> {
                // Spirit-mode messages are handled entirely by spiritReceived and yield no
                // Message.
                spiritReceived(identity, message, now)
                null
            }
            is ContactMessage.Delete -> {
                // A plain Delete tombstones only an incoming Message with that wire id; when it
                // finds a row, its local blob is also removed.
                val row = store.tombstone(identity.contactId, message.target, MessageDirection.INCOMING)
                row?.let { deleteLocalBlob(it) }
                null
            }
            is ContactMessage.DeleteBoth -> {
                // DeleteBoth passes a null direction, so it may match a Message in either
                // direction.
                val row = store.tombstone(identity.contactId, message.target, null)
                if (row == null) {
                    // Target not stored: tombstone its wire id unless a Message
                    // with that wire id is already present.
                    val horizon = now + 86_400_000
                    val history = store.messages(identity.contactId)
                    // The tombstone is written when history is null or empty, or when no stored
                    // Message has the target wire id; if one does exist, nothing is written.
                    val earlyClear = history.isNullOrEmpty()
                    if (earlyClear || history.none { it.wireId == message.target }) {
                        store.tombstoneWire(horizon, identity.contactId, message.target)
                    }
                    null
                } else {
                    // A matched row loses its local blob at once; its remote copy is only queued,
                    // and only when an attachment service is wired, the row has an upload token
                    // and the blob id is non-empty.
                    deleteLocalBlob(row)
                    val svc = attachmentService
                    val leaseId = row.uploadToken
                    if (svc != null && leaseId != null && !row.blob.isEmpty()) {
                        pendingUploadDeletes.add(row.blob to leaseId)
                    }
                    null
                }
            }
            is ContactMessage.Receipt -> {
                // Applied only when the matching receipt setting is on.
                val effective = receiptSettingsNow()
                when (message.kind) {
                    // For example, a Read receipt that arrives while read receipts are off changes
                    // nothing, while Delivered receipts are still applied if that setting is on.
                    ContactMessage.Receipt.Kind.Delivered -> if (effective.delivered) {
                        store.applyReceipt(identity.contactId, message.ids, Receipt.DELIVERED)
                    }
                    ContactMessage.Receipt.Kind.Read -> if (effective.read) {
                        store.applyReceipt(identity.contactId, message.ids, Receipt.READ)
                    }
                }
                null
            }
            is ContactMessage.PrivacyRequest -> {
                // Requests from a contact that is not established are ignored; the policy's
                // effective view of the stored record is used, not the raw record.
                if (identity.established) {
                    val current = privacyRecord(identity.contactId)
                    val effective = privacyPolicy.effective(current, now)
                    val periodId = effective.requestId
                    val mine = effective.requestMine
                    val state = effective.state
                    // A request to turn on while already ACTIVE or awaiting disable is answered
                    // with agreement and no state change, so a re-sent request gets a reply.
                    val update = if (message.on &&
                        (state == PrivacyState.ACTIVE || state == PrivacyState.DISABLE_REQUESTED)
                    ) {
                        // Already on / already agreed to disable: re-send
                        // the agreement and leave the local record as it is.
                        BackupMarketOrders(
                            effective,
                            listOf(ContactMessage.PrivacyResponse(message.id, effective.periodId, true)),
                        )
                    } else if (!message.on &&
                        (
                            state == PrivacyState.OFF ||
                                (state == PrivacyState.REQUESTED && mine)
                            )
                    ) {
                        // Off, or a crossed request of ours: agree without a notice.
                        BackupMarketOrders(
                            effective,
                            listOf(ContactMessage.PrivacyResponse(message.id, effective.periodId, true)),
                        )
                    } else {
                        // pending is the state a request in this direction moves to: REQUESTED for
                        // on, DISABLE_REQUESTED for off.
                        val pending = if (message.on) PrivacyState.REQUESTED else PrivacyState.DISABLE_REQUESTED
                        if (state == pending) {
                            // Both sides sent the same request, so it settles at once; when
                            // turning on, the smaller of our request id and the peer's becomes the
                            // period id, and no period is set when turning off.
                            if (mine) {
                                // Both sides asked for the same change: settle it now.
                                val settled = PhotoPrep.settled(
                                    effective,
                                    if (message.on) PrivacyState.ACTIVE else PrivacyState.OFF,
                                    now,
                                    if (message.on) listOfNotNull(periodId, message.id).min() else null,
                                )
                                // Settling sends an acceptance for the peer's request and adds the
                                // on or off notice.
                                BackupMarketOrders(
                                    settled,
                                    listOf(ContactMessage.PrivacyResponse(message.id, settled.periodId, true)),
                                    if (message.on) {
                                        "Privacy Mode is on."
                                    } else {
                                        "Privacy Mode is off. Messages from while it was on stay locked."
                                    },
                                )
                            } else if (periodId == message.id) {
                                // The peer re-sent the request already held:
                                // keep the record unchanged.
                                BackupMarketOrders(effective)
                            } else {
                                // The same pending state exists but the request is the peer's,
                                // under another id: the peer's newer request id and time replace
                                // the stored ones.
                                BackupMarketOrders(
                                    effective.copy(
                                        requestId = message.id,
                                        requestedAt = now,
                                        updatedAt = now,
                                    ),
                                )
                            }
                        } else if (if (message.on) state == PrivacyState.OFF else state == PrivacyState.ACTIVE) {
                            BackupMarketOrders(
                                effective.copy(
                                    state = pending,
                                    requestId = message.id,
                                    requestMine = false,
                                    requestOn = message.on,
                                    requestedAt = now,
                                    updatedAt = now,
                                ),
                            )
                        } else {
                            // Any other combination keeps the effective record unchanged, but it
                            // is still passed through applyPrivacy.
                            BackupMarketOrders(effective)
                        }
                    }
                    // applyPrivacy receives every outcome computed above, including the unchanged
                    // ones, together with any replies and notice.
                    applyPrivacy(identity, update, now)
                }
                null
            }
            is ContactMessage.PrivacyResponse -> {
                val current = privacyRecord(identity.contactId)
                // A response is used only when it answers our own open request with the same id
                // and arrives within 172_800_000 ms (two days) of requestedAt; otherwise it is
                // ignored.
                val update = if (current.requestMine &&
                    current.requestId == message.id && now - current.requestedAt < 172_800_000L
                ) {
                    val on = current.requestOn
                    // open is read before settling, so it reflects the request as it was when the
                    // response arrived.
                    val open = PhotoPrep.open(current)
                    if (message.accept) {
                        // The notice depends on direction and on open: an accepted request to turn
                        // off that was no longer open gets the message that the contact had
                        // already allowed it.
                        val text = when {
                            on -> "Privacy Mode is on."
                            !open -> "@{name} had already allowed turning Privacy Mode off. Messages from while it was on stay locked."
                            else -> "Privacy Mode is off. Messages from while it was on stay locked."
                        }
                        // The sender's period is used when given, else the request id.
                        val settled = PhotoPrep.settled(
                            current,
                            if (on) PrivacyState.ACTIVE else PrivacyState.OFF,
                            now,
                            if (on) message.period ?: message.id else null,
                        )
                        BackupMarketOrders(settled, notice = text)
                    } else {
                        // A declined request reverts to its opposite target: a declined request to
                        // turn on settles OFF, a declined request to turn off settles ACTIVE, and
                        // lastDeclinedAt is set to now.
                        val settled = PhotoPrep.settled(
                            current,
                            if (!on) PrivacyState.ACTIVE else PrivacyState.OFF,
                            now,
                            null,
                        ).copy(lastDeclinedAt = now)
                        BackupMarketOrders(settled, notice = "Privacy Mode request declined.")
                    }
                } else null
                if (update != null) applyPrivacy(identity, update, now)
                null
            }
            is ContactMessage.PrivacyCancel -> {
                val current = privacyRecord(identity.contactId)
                val update = privacyPolicy.effective(current, now).let { state ->
                    if (PhotoPrep.open(state) && !state.requestMine && state.requestId == message.id) {
                        BackupMarketOrders(
                            PhotoPrep.settled(
                                state,
                                if (!state.requestOn) PrivacyState.ACTIVE else PrivacyState.OFF,
                                now,
                                null,
                            ),
                            notice = "Privacy Mode request withdrawn.",
                        )
                    } else if ((
                            state.state == PrivacyState.ACTIVE ||
                                state.state == PrivacyState.DISABLE_REQUESTED
                            ) &&
                        state.periodId == message.id
                    ) {
                        // The cancel names the active period instead, so Privacy Mode is turned
                        // off.
                        BackupMarketOrders(
                            PhotoPrep.settled(state, PrivacyState.OFF, now, null),
                            notice = "Privacy Mode request withdrawn. Privacy Mode is off; messages from that moment stay locked.",
                        )
                    } else {
                        // A cancel that matches neither case is ignored without a reply.
                        null
                    }
                }
                if (update != null) applyPrivacy(identity, update, now)
                null
            }
            is ContactMessage.PrivacyHistoryRequest -> {
                val current = privacyRecord(identity.contactId)
                // The peer's history request is stored only while Privacy Mode is active, and a
                // request with the same id as the stored one is not written again.
                if (PhotoPrep.isActive(current, now, privacyPolicy) &&
                    current.theirHistoryRequestId != message.id
                ) {
                    store.savePrivacyMode(
                        current.copy(
                            theirHistoryRequestId = message.id,
                            theirHistoryBefore = message.before,
                            theirHistoryRequestedAt = now,
                            updatedAt = now,
                        ),
                    )
                }
                null
            }
            is ContactMessage.PrivacyHistoryGrant -> {
                val current = privacyRecord(identity.contactId)
                // A grant counts only when it answers our own open history request and Privacy
                // Mode is still active; a grant with a stale id is ignored.
                if (current.historyRequestId == message.id &&
                    PhotoPrep.isActive(current, now, privacyPolicy)
                ) {
                    val historyBefore = current.historyBefore
                    // With no cutoff stored, the grant is ignored and the open request is not
                    // cleared.
                    if (historyBefore != null) {
                        // Eligible means incoming, not deleted, with a wire id and a seq below the
                        // cutoff; a null seq counts as Long.MAX_VALUE and is never eligible. For
                        // example, with a cutoff of 100 and rows at seq 40, 120 and null, only seq
                        // 40 qualifies.
                        val eligible = store.messages(identity.contactId).filter {
                            it.direction == MessageDirection.INCOMING &&
                                it.kind != MessageKind.DELETED &&
                                it.wireId != null &&
                                (it.seq ?: Long.MAX_VALUE) < historyBefore
                        }.associateBy { it.wireId!! }
                        // Only ids the peer granted that are also eligible here are accepted; ids
                        // for messages that are missing or too new are dropped silently.
                        val accepted = message.ids.filter(eligible::containsKey)
                        val db = store.db
                        db.beginTransaction()
                        try {
                            // The inserts run in one transaction, and insert-ignore makes a
                            // repeated grant of the same wire id a no-op.
                            accepted.forEach {
                                val values = ContentValues()
                                values.put("contact_id", identity.contactId)
                                values.put("wire_id", it)
                                values.put("granted_at", now)
                                db.insertWithOnConflict("privacy_grant", null, values, SQLiteDatabase.CONFLICT_IGNORE)
                            }
                            db.setTransactionSuccessful()
                        } finally {
                            db.endTransaction()
                        }
                        // The history request is cleared after the grant rows are written, so a
                        // second grant with the same id no longer matches.
                        store.savePrivacyMode(
                            current.copy(
                                historyRequestId = null,
                                historyBefore = null,
                                historyRequestedAt = null,
                                updatedAt = now,
                            ),
                        )
                        // The note gives the accepted count: granting two ids of which one still
                        // qualifies yields "allowed 1 more message."
                        store.insertNote(
                            note(
                                now,
                                identity.contactId,
                                if (accepted.isEmpty()) {
                                    "@${identity.username} allowed more messages, but none are still here."
                                } else {
                                    "@${identity.username} allowed ${accepted.size} more message${if (accepted.size == 1) "" else "s"}."
                                },
                            ),
                        )
                    }
                }
                null
            }
            is ContactMessage.PrivacyHistoryDecline -> {
                val current = privacyRecord(identity.contactId)
                // A decline clears our open history request only when its id matches, and leaves a
                // note.
                if (current.historyRequestId == message.id) {
                    store.savePrivacyMode(
                        current.copy(
                            historyRequestId = null,
                            historyBefore = null,
                            historyRequestedAt = null,
                            updatedAt = now,
                        ),
                    )
                    store.insertNote(
                        note(
                            now,
                            identity.contactId,
                            "@${identity.username} declined to reopen more messages.",
                        ),
                    )
                }
                null
            }
            is ContactMessage.Unknown -> null
            is ContactMessage.Keys -> {
                // Store the sender's current fallback key pair.
                store.saveContact(
                    identity.copy(
                        fallbackPublicKey = message.fallbackKey,
                        fallbackSigningKey = message.fallbackSignature,
                    ),
                )
                backupOutOfDate()
                null
            }
            is ContactMessage.ProfilePhoto -> {
                val contactId = identity.contactId
                // A photo is applied only from an established, unblocked contact, and only when
                // its version is newer than the stored version.
                if (identity.established && !identity.blocked) {
                    val photoVersion = message.version
                    if (photoVersion > store.profilePhotoVersion(contactId)) {
                        val acceptedAt = photoAcceptedAt[contactId]
                        // At most one accepted photo per contact per minute.
                        if (acceptedAt == null || now - acceptedAt >= 60_000L) {
                            val jpeg = message.jpeg
                            if (jpeg == null) {
                                // A null jpeg clears the photo and records the new version; this
                                // also counts toward the rate limit.
                                store.clearProfilePhoto(photoVersion, contactId)
                            } else {
                                // Oversized or unsanitizable photos return early, before
                                // photoAcceptedAt is set, so they do not use up the contact's
                                // minute.
                                if (jpeg.size > 49_152) return null
                                val sanitized = runCatching { photoSanitizer(jpeg) }.getOrNull() ?: return null
                                val values = ContentValues()
                                values.put("owner", contactId)
                                values.put("version", photoVersion)
                                // Only the sanitizer's output is stored, never the bytes as
                                // received; from_avatar 0 marks a photo that came from a contact
                                // message.
                                values.put("jpeg", sanitized)
                                values.put("from_avatar", 0)
                                values.put("updated_at", now)
                                store.db.insertWithOnConflict(
                                    "profile_photo", null, values, SQLiteDatabase.CONFLICT_REPLACE,
                                )
                            }
                            // The time of acceptance is recorded only after a clear or a
                            // successful write.
                            photoAcceptedAt[contactId] = now
                            changed()
                        }
                    }
                }
                null
            }
            is ContactMessage.Gallery -> {
                // The gallery decides what to do with the peer, given whether the contact is
                // established and unblocked; with no gallery wired, the message is dropped but
                // changed() still runs.
                gallery?.received(
                    contactId = identity.contactId,
                    peerIdentified = identity.established && !identity.blocked,
                    message = message,
                )
                changed()
                null
            }
            is ContactMessage.GalleryEvent -> {
                val gallery = gallery
                if (gallery != null) {
                    val contactId = identity.contactId
                    val settings = gallery.settings
                    val item = message.item
                    // Only an own entry that carries a policy is withheld.
                    if (gallery.ownEntries().any { it.first.entry.id == item && it.first.entry.policy != null }) {
                        gallery.store.markGallery(contactId, item, "withheld")
                        // Flags are set to renew tokens and show a breach notice.
                        settings.saveSetting("gallery_renew_tokens", "1")
                        settings.saveSetting("gallery_breach_notice", "1")
                        // gallery_version is bumped as text: a stored "7" becomes "8", and a
                        // missing or non-numeric value is treated as 0, giving "1".
                        val galleryVersion = settings.setting("gallery_version")?.toLongOrNull() ?: 0L
                        settings.saveSetting("gallery_version", (galleryVersion + 1L).toString())
                        // The change counter is raised last, so observers see the settings already
                        // written.
                        gallery.changes.value = gallery.changes.value + 1L
                    }
                }
                null
            }
            is ContactMessage.Request, is ContactMessage.Accept,
            is ContactMessage.Decline, is ContactMessage.Renew,
            -> {
                // An Accept stores the peer's outbound mailbox and write token, then removes our
                // outgoing requests to this contact; when contact.outbound is null, nothing is
                // written.
                if (message is ContactMessage.Accept) {
                    contact.outbound?.let { outbound ->
                        store.saveContact(
                            identity.copy(
                                outboundMailboxId = outbound.id.value,
                                messagingWriteToken = outbound.write.token,
                            ),
                        )
                        backupOutOfDate()
                        store.requests().filter {
                            it.sessionId == identity.contactId && it.direction == RequestDirection.OUTGOING
                        }.forEach { store.deleteRequest(it.requestId) }
                    }
                    null
                } else {
                    // A Decline marks our outgoing requests as DECLINED and then removes the
                    // contact; Request and Renew reach this branch but cause no writes here.
                    if (message is ContactMessage.Decline) {
                        store.requests().filter {
                            it.sessionId == identity.contactId && it.direction == RequestDirection.OUTGOING
                        }.forEach { store.saveRequest(it.copy(state = RequestState.DECLINED)) }
                        // Rejection destroys the temporary exchange mailbox
                        // and removes the contact.
                        runCatching { relay.destroy(identity.inbound()) }
                        store.deleteContact(identity.contactId)
                        backupOutOfDate()
                    }
                    null
                }
            }
        }
    }

}
