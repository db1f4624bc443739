/*
 * Applies a contact's privacy and spirit orders to the stores, adds each order's chat note and
 * sends its control messages. When a mode turns on or off, it marks an existing backup as out of
 * date. Both apply methods read the old record before saving the new one, compare whether the mode
 * is active before and after, and end with changed(). The companion turns a stored message row,
 * with its attachment, reply source and protected-media record, into a ChatMessage for display.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageDirection
import app.relay.storage.MessageKind
import app.relay.storage.MessageRecord
import app.relay.storage.PrivacyModeRecord
import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.ProtectedMediaState
import app.relay.storage.Receipt
import app.relay.storage.SecureDatabase
import app.relay.storage.SpiritModeRecord
import app.spirit.identity.BackupMarketOrders
import app.spirit.identity.ContactMessage
import app.spirit.identity.ContactMessage.SpiritMode
import app.spirit.identity.ProtectedBreachReason
import app.spirit.identity.ProtectedMediaPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.text.Charsets

/**
 * store is always used; spiritStore is optional, and when it is null applySpirit returns at once
 * and allChatsOn is false.
 */
class Messenger(
    val store: SecureDatabase,
    val clock: () -> Long,
    val privacyPolicy: PhotoPrep,
    val spiritStore: SecureDatabase?,
) : ProtectedV2Source, ProtectedSource {

    val version = MutableStateFlow(0)

    /** All chats are shown only with a spirit store and the `spirit_all_chats` setting on. */
    fun allChatsOn(): Boolean =
        spiritStore != null && store.setting("spirit_all_chats") == "1"

    /**
     * Applies a privacy order of [c]: stores it, adds its note to the chat
     * and sends the order's control messages.
     */
    suspend fun applyPrivacy(
        c: ContactIdentity,
        order: BackupMarketOrders<PrivacyModeRecord, String?, List<ContactMessage>>,
        now: Long,
    ) {
        // The old record must be read before savePrivacyMode overwrites it, or wasOn would always
        // match willBeOn.
        val current = store.privacyMode(c.contactId)
        val wasOn = PhotoPrep.isActive(current, now, privacyPolicy)
        val willBeOn = PhotoPrep.isActive(order.orders, now, privacyPolicy)
        // Leaving privacy mode revokes every grant of the contact.
        val stored = if (wasOn && !willBeOn) {
            // Grants are deleted only when the mode goes from on to off; on to on or off to on
            // keeps them.
            store.db.delete("privacy_grant", "contact_id = ?", arrayOf(c.contactId))
            // The grant fields of the record are cleared along.
            order.orders.copy(
                grantId = null,
                grantKey = null,
                grantPolicy = null,
                grantedBy = null,
                grantSignature = null,
                grantedAt = 0L,
            )
        } else order.orders
        store.savePrivacyMode(stored)
        // lockStale gets the record as saved, so after turning off it sees the cleared grant
        // fields.
        lockStale(c.contactId, stored)
        // The backup is marked only when the mode's active state flips; saving a changed record
        // that stays on leaves it alone.
        if (wasOn != willBeOn) backupOutOfDate()
        // Every "{name}" in the note is replaced with the contact's username.
        order.shopChat?.let { store.insertNote(note(now, c.contactId, it.replace("{name}", c.username))) }
        // A failed control message doesn't stop the others.
        order.shopChatAccount.forEach { rule ->
            try { sendControl(c, rule) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
        changed()
    }

    /** Applies a spirit order of [c]; without a spirit store nothing happens. */
    suspend fun applySpirit(
        c: ContactIdentity,
        order: BackupMarketOrders<SpiritModeRecord, String?, List<SpiritMode>>,
        now: Long,
    ) {
        // The local non-null copy shadows the property for the rest of the method.
        val spiritStore = spiritStore ?: return
        // As in applyPrivacy, the old mode is read before saveSpiritMode replaces it; here grants
        // are not touched.
        val wasOn = OrderRules.protects(spiritStore.spiritMode(c.contactId), now, privacyPolicy)
        spiritStore.saveSpiritMode(order.orders)
        val willBeOn = OrderRules.protects(order.orders, now, privacyPolicy)
        if (wasOn != willBeOn) backupOutOfDate()
        order.shopChat?.let { store.insertNote(note(now, c.contactId, it.replace("{name}", c.username))) }
        order.shopChatAccount.forEach { rule ->
            try { sendControl(c, rule) } catch (e: CancellationException) { throw e } catch (_: Exception) {}
        }
        changed()
    }

    /** Schedules the first backup check, stored as `stage:next`. */
    fun backupCheckStarted() {
        val now = clock()
        // One day is 86400000 ms, so with intervalsDays[0] = 7 and now = 1000 the next check is
        // due at 604801000.
        val state = BackupCheckSchedule.State(0, OrderRules.intervalsDays[0] * 86400000L + now)
        // With those numbers the stored value is "0:604801000".
        store.saveSetting("backup_check", "${state.stage}:${state.next}")
    }

    /** Marks an existing backup as out of date. */
    fun backupOutOfDate() {
        // Without backup keys there is no backup to mark, so nothing changes.
        if (store.backupKeys() != null) store.setBackupDirty(true)
    }

    companion object {
        /**
         * Reply previews keep at most this many characters of the source text.
         */
        private const val REPLY_PREVIEW_LEN = 120

        @JvmStatic
        fun toChat(
            r: MessageRecord,
            att: AttachmentRecord?,
            replySrc: MessageRecord?,
            settings: ReceiptSettings,
            hiddenPeriods: Set<String>,
            prot: ProtectedMediaRecord?,
            now: Long,
        ): ChatMessage {
            // Receipts only raise the tick as far as the chat's receipt settings allow.
            val status = if (r.direction != MessageDirection.OUTGOING) null else when {
                // Any state other than ACCEPTED_BY_RELAY shows Sending, even if a receipt already
                // arrived; incoming rows get no status at all.
                r.state != "ACCEPTED_BY_RELAY" -> SendState.Sending
                // A READ receipt with read receipts off falls through to Delivered if delivered
                // receipts are on, else to Sent.
                r.receipt == Receipt.READ && settings.read -> SendState.Read
                r.receipt != null && settings.delivered -> SendState.Delivered
                else -> SendState.Sent
            }
            val deleted = r.kind == MessageKind.DELETED
            // A row whose period is not in the given set shows neither text nor file.
            val periodId = r.periodId
            // A row without a period is never hidden.
            val periodHidden = periodId != null && periodId !in hiddenPeriods
            val protectedPhoto = r.kind == MessageKind.PROTECTED_PHOTO
            // Protected info is built only for protected photos whose period is not hidden; hidden
            // ones get null.
            val myProtected: ProtectedInfo? = if (protectedPhoto && !periodHidden) {
                val policy = ProtectedMediaPolicy.DEFAULT
                // With no protected-media record the photo counts as removed, using the default
                // limits.
                if (prot == null) {
                    ProtectedInfo(policy.viewers, policy.views, policy.photoSeconds, ProtectedStatus.Removed)
                } else {
                    // Any exception from decode becomes null, which leads to the Unreadable
                    // branch.
                    val folded = runCatching { decode(prot.policy) }.getOrNull()
                    if (folded == null) {
                        // An unreadable policy keeps the default limits and is marked as unreadable.
                        ProtectedInfo(policy.viewers, policy.views, policy.photoSeconds, ProtectedStatus.Unreadable)
                    } else {
                        val status = when (prot.state) {
                            ProtectedMediaState.KEPT ->
                                if (prot.outgoing || att != null) ProtectedStatus.Ready else ProtectedStatus.Removed
                            ProtectedMediaState.VIEWED -> ProtectedStatus.Viewed
                            ProtectedMediaState.BREACH -> ProtectedStatus.Breach
                            // A locked photo is shown the same way as a removed one.
                            ProtectedMediaState.LOCKED -> ProtectedStatus.Removed
                        }
                        val video = att != null && isProtectedVideo(att)
                        val breach = if (prot.state == ProtectedMediaState.BREACH) {
                            // The breach reason is read only in the BREACH state; other states
                            // leave it null.
                            ProtectedBreachReason.ofWire(prot.breachReason)
                        } else null
                        // Only outgoing photos whose status was already sent count as armed.
                        val armed = prot.outgoing && prot.statusSent
                        ProtectedInfo(folded.viewers, folded.views, prot.viewsUsed, folded.photoSeconds, folded.download, folded.strict, status, att?.state == AttachmentState.READY, folded.version, video, prot.strikes, breach, armed)
                    }
                }
            } else null
            val body = if (periodHidden) "" else r.text
            val incomingDecrypted = r.direction == MessageDirection.INCOMING && r.state == "DECRYPTED"
            // A protected photo without info, which happens when its period is hidden, counts as
            // Removed.
            val protStatus = if (protectedPhoto) myProtected?.status ?: ProtectedStatus.Removed else null
            // Unread: a live decrypted incoming message; a protected photo only while it is still ready.
            val unread = incomingDecrypted && !deleted && !periodHidden && r.expiresAt > now &&
                (protStatus == null || protStatus == ProtectedStatus.Ready)
            // Rows in the NOTE state are local notes; below they get no wire id and cannot be
            // reacted to.
            val noteLocal = r.state == "NOTE"
            val wireId = r.wireId
            // Protected photos can never be replied to, even with a wire id.
            val canReply = wireId != null && !deleted && !periodHidden && !protectedPhoto
            // Unlike replies, reactions are allowed on protected photos and on rows in hidden
            // periods.
            val canReact = wireId != null && !deleted && !noteLocal
            // A missing, deleted or hidden source gives an empty preview.
            val replyPreview = r.replyTo?.let {
                val src = replySrc
                val srcPeriod = src?.periodId
                // The source uses the same period rule as the row itself.
                if (src == null || src.kind == MessageKind.DELETED ||
                    (srcPeriod != null && srcPeriod !in hiddenPeriods)
                ) ReplyPreview(null, false, null) else ReplyPreview(
                    src.text.take(REPLY_PREVIEW_LEN),
                    src.direction == MessageDirection.OUTGOING,
                    attachmentType(src.kind),
                )
            }
            // A protected photo's attachment is not passed as a file; it only feeds the video and
            // ready flags of the protected info.
            val attachment = if (periodHidden || protectedPhoto) null else att?.let {
                AttachmentInfo(
                    attachmentType(it.kind) ?: AttachmentType.File,
                    it.mime,
                    it.name,
                    it.size,
                    it.width,
                    it.height,
                    it.durationMs,
                    // An undecodable thumbnail is simply a missing picture.
                    it.thumbnail?.let { s -> runCatching { Base64.getDecoder().decode(s) }.getOrNull() },
                    it.state == AttachmentState.READY,
                    it.state == AttachmentState.FAILED,
                )
            }
            // Note rows get a null wire id here, even if the record has one.
            return ChatMessage(
                r.messageId,
                body,
                r.direction == MessageDirection.OUTGOING,
                r.at,
                r.expiresAt,
                status,
                unread,
                noteLocal,
                canReply,
                canReact,
                !noteLocal,
                deleted,
                replyPreview,
                attachment,
                r.seq,
                wireId.takeIf { !noteLocal },
                periodHidden,
                myProtected,
            )
        }

        /** URL-safe unpadded Base64 of the SHA-256 of the ASCII token. */
        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun tokenHash(s: String): String =
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.US_ASCII)))
    }
}
