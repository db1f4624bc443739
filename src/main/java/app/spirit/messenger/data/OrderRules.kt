/*
 * Functions of several owners that the optimizer merged into one holder: the build's settings
 * (fromBuild), the store guard the repositories run their work through (onStore), the Spirit Mode
 * rules that mirror PhotoPrep's privacy-mode rules (effective, open, protects, isOn, canRequest,
 * settled), the backup-check intervals and the vault's per-item AAD.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import android.content.Context
import app.relay.storage.ProtectedMediaState
import app.relay.storage.SecureDatabase
import app.spirit.identity.Json
import app.spirit.identity.ProtectedBreachReason
import app.spirit.identity.SpiritModeEvent
import app.relay.storage.SpiritModeRecord
import app.relay.storage.SpiritModeState
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GallerySealed
import app.spirit.identity.asObject
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

object OrderRules {

    /**
     * The build's service settings. The build (or the start, for a local run) passes them as
     * system properties named `spirit.<field>` after [AppConfig]'s fields; without
     * `spirit.relayUrl` the build has no config and null is returned.
     */
    @JvmStatic
    fun fromBuild(): AppConfig? {
        fun p(name: String): String? = System.getProperty("spirit.$name")?.takeIf { it.isNotBlank() }
        val relayUrl = p("relayUrl") ?: return null
        return AppConfig(
            registrationCode = p("registrationCode"),
            backupUrl = p("backupUrl"),
            verifyUrl = p("verifyUrl"),
            phoneTicketSpki = p("phoneTicketSpki"),
            inviteTicketSpki = p("inviteTicketSpki"),
            attachmentsUrl = p("attachmentsUrl"),
            walletUrl = p("walletUrl"),
            payoutsUrl = p("payoutsUrl"),
            walletKeylistSpki = p("walletKeylistSpki"),
            wakeupUrl = p("wakeupUrl"),
            fcm = if (p("fcm") == "true") FcmProject() else null,
            marketUrl = p("marketUrl"),
            marketRootKey = p("marketRootKey"),
            marketAudience = p("marketAudience"),
            avatarUrl = p("avatarUrl"),
            avatarEnrollSpki = p("avatarEnrollSpki"),
            callsUrl = p("callsUrl"),
            callTokenSpki = p("callTokenSpki"),
            galleryUrl = p("galleryUrl"),
            galleryEnrollSpki = p("galleryEnrollSpki"),
            relayUrl = relayUrl,
            identityUrl = p("identityUrl") ?: relayUrl,
        )
    }

    /**
     * Runs [block] on the IO dispatcher. An IllegalStateException raised after the store was
     * closed becomes a StoreClosedException (the original as its cause); on an open store it is
     * passed on unchanged.
     */
    @JvmStatic
    suspend fun <T> onStore(isOpen: () -> Boolean, block: suspend () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            if (isOpen()) throw e
            throw StoreClosedException("the encrypted store was closed", 0).apply { initCause(e) }
        }
    }

    /** The features switched on in this install (see [FeatureSwitches]). */
    @JvmStatic
    fun current(context: Context): Set<FeatureSwitches.Feature> {
        val prefs = context.applicationContext.getSharedPreferences(FeatureSwitches.PREFS, Context.MODE_PRIVATE)
        return FeatureSwitches.Feature.entries.filterTo(LinkedHashSet()) { prefs.getBoolean(it.name, true) }
    }

    /** Days until each next backup check, by stage; the last one repeats. */
    @JvmField
    val intervalsDays: IntArray = intArrayOf(7, 30, 90)

    /** The AAD a vault-sealed gallery key is bound to: the item of that contact's gallery. */
    @JvmStatic
    fun itemAad(contactId: String, itemId: String): ByteArray = "spirit.gallery.item:$contactId:$itemId".toByteArray(Charsets.UTF_8)

    /** Names a vault key: the first 8 bytes of SHA-256 of its public key, as 16 lowercase hex digits. */
    @JvmStatic
    fun tag(publicKey: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(publicKey).copyOf(8).joinToString("") { "%02x".format(it) }

    /** A gallery row's vault_key: "tag:base64" of the key sealed to the vault key [tag] names. */
    @JvmStatic
    fun encode(tag: String, sealed: ByteArray): String = tag + ":" + Base64.getEncoder().encodeToString(sealed)

    /** Whether [entry] carries its media key in the clear. */
    @JvmStatic
    fun hasClearKey(entry: GalleryEntry): Boolean = entry.media?.key?.isNotEmpty() == true

    /** [entry] with its media key left out (an empty key), for rows whose key is sealed to the vault. */
    @JvmStatic
    fun stripped(entry: GalleryEntry): GalleryEntry {
        val media = entry.media ?: return entry
        return GalleryEntry(
            entry.id, entry.kind, entry.public, entry.caption, entry.allowDownload, entry.durationMs, entry.width,
            entry.height, GallerySealed(ByteArray(0), media.digest, media.size), entry.thumb, entry.token, entry.policy,
        )
    }

    /**
     * A request open for a day lapses: an "on" request falls back to OFF, an "off" request to
     * ACTIVE, and a paused pair stays paused with the request dropped.
     */
    @JvmStatic
    fun effective(record: SpiritModeRecord, now: Long, policy: PhotoPrep): SpiritModeRecord {
        if (pending(record) && now - record.requestedAt >= 86_400_000L) {
            return when (record.state) {
                SpiritModeState.REQUESTED -> record.copy(state = SpiritModeState.OFF)
                SpiritModeState.PAUSED -> record.copy(requestId = null, requestMine = false, requestedAt = 0L)
                else -> record.copy(state = SpiritModeState.ACTIVE)
            }
        }
        return record
    }

    private fun pending(record: SpiritModeRecord): Boolean =
        record.state == SpiritModeState.REQUESTED || record.state == SpiritModeState.DISABLE_REQUESTED ||
            (record.state == SpiritModeState.PAUSED && record.requestId != null)

    /** Whether a request, to turn the mode on or off, still awaits an answer at [now]. */
    @JvmStatic
    fun open(record: SpiritModeRecord, now: Long, policy: PhotoPrep): Boolean = pending(effective(record, now, policy))

    /** Whether the shared mode guards the chat now: on, or on with an "off" request pending. */
    @JvmStatic
    fun protects(record: SpiritModeRecord?, now: Long, policy: PhotoPrep): Boolean {
        if (record == null) return false
        val state = effective(record, now, policy).state
        return state == SpiritModeState.ACTIVE || state == SpiritModeState.DISABLE_REQUESTED
    }

    /** Whether the mode is on for the pair, paused included. */
    @JvmStatic
    fun isOn(record: SpiritModeRecord?, now: Long, policy: PhotoPrep): Boolean =
        record != null && (protects(record, now, policy) || effective(record, now, policy).state == SpiritModeState.PAUSED)

    /**
     * Whether a request to turn the mode on ([enable]) or off may be sent now: on needs OFF, off
     * needs the mode on (paused included) with no request pending, and a decline blocks both for
     * an hour.
     */
    @JvmStatic
    fun canRequest(record: SpiritModeRecord, enable: Boolean, now: Long, policy: PhotoPrep): Boolean {
        val current = effective(record, now, policy)
        if (pending(current)) return false
        val allowed = if (enable) current.state == SpiritModeState.OFF
        else current.state == SpiritModeState.ACTIVE || current.state == SpiritModeState.PAUSED
        if (!allowed) return false
        val declinedAt = current.declinedAt
        return declinedAt == null || now - declinedAt >= 3_600_000L
    }

    /** Clears the pending request and moves to [state], stamped [now]. */
    @JvmStatic
    fun settled(record: SpiritModeRecord, state: SpiritModeState, now: Long): SpiritModeRecord =
        record.copy(state = state, requestId = null, requestMine = false, requestedAt = 0L, updatedAt = now)

    /**
     * Whether [control] answers the request this side sent and that is still open at [now]: the
     * same request id, and a request to turn the mode on ([on]) or off as that request asked.
     */
    @JvmStatic
    fun answersMine(record: SpiritModeRecord, control: ContactMessage.SpiritMode, now: Long, policy: PhotoPrep, on: Boolean): Boolean {
        val current = effective(record, now, policy)
        return pending(current) && current.requestMine && current.requestId == control.id && current.requestOn == on
    }

    /**
     * Reads the delivery diagnostics line ("key=value" pairs joined by ";", lastErrorCode last):
     * the counters, and the last error code if one was stored. Pairs that don't parse are left out.
     */
    @JvmStatic
    fun decode(line: String?): Pair<MutableMap<String, Long>, String?> {
        val counts = LinkedHashMap<String, Long>()
        var code: String? = null
        for (part in line.orEmpty().split(';')) {
            val key = part.substringBefore('=', "")
            val value = part.substringAfter('=', "")
            if (key.isEmpty()) continue
            if (key == "lastErrorCode") code = value.ifEmpty { null } else value.toLongOrNull()?.let { counts[key] = it }
        }
        return counts to code
    }

    // ---- protected media, privacy reveal, spirit reset and the vault ------------------------------

    /**
     * A breach on this phone's copy of an incoming protected media of [contactId]: the copy is
     * destroyed (the record moves to BREACH with its session closed and vault key dropped, and the
     * local blob is deleted), and the sender hears the reason in a PROTECTED_MEDIA_EVENT with no
     * views allowed. An item already in BREACH, an outgoing one or an unknown one is left alone.
     */
    @JvmStatic
    suspend fun protectedBreachDestructive(
        messenger: Messenger,
        contactId: String,
        messageId: String,
        reason: ProtectedBreachReason,
    ) {
        val store = messenger.store
        val record = store.protectedMedia(messageId)
            ?.takeIf { it.contactId == contactId && !it.outgoing && it.state != ProtectedMediaState.BREACH }
            ?: return
        store.saveProtectedMedia(
            record.copy(
                state = ProtectedMediaState.BREACH,
                sessionOpen = false,
                vaultKey = null,
                breachReason = reason.wire,
                updatedAt = messenger.clock(),
            ),
        )
        store.attachment(messageId)?.takeIf { it.contactId == contactId }?.let { messenger.deleteLocalBlob(it) }
        messenger.changed()
        val contact = store.contact(contactId)?.takeIf { it.established && !it.blocked } ?: return
        // The sender finds its copy by the message's wire id, as receipts name it.
        val wireId = store.messages(contactId).firstOrNull { it.messageId == messageId }?.wireId ?: return
        try {
            messenger.sendControl(contact, ContactMessage.ProtectedMediaEvent(messenger.newId(), wireId, 0, reason))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Best effort: the copy is gone either way.
        }
    }

    /**
     * Whether an unread incoming message may still be revealed while privacy mode is on: when the
     * peer granted its wire id, or when it is the oldest unread incoming message (the one a
     * one-at-a-time reveal shows next).
     */
    @JvmStatic
    fun reopenable(row: ChatMessage, rows: List<ChatMessage>, grants: Set<String>): Boolean {
        if (row.outgoing || !row.unread) return true
        if (row.wireId != null && row.wireId in grants) return true
        val next = rows.filter { !it.outgoing && it.unread && !it.note }.minByOrNull { it.at }
        return next?.id == row.id
    }

    /**
     * The spirit-mode order after this phone's keys were reset to [newEpoch] (recovery or set-up
     * again); null when the mode already carries that epoch. A mode that is off just takes the new
     * epoch and tells the peer (RESET); a mode that protects the chat is paused with our own
     * request to turn it on again, as the peer's side pauses on a RESET.
     */
    @JvmStatic
    fun localReset(
        record: SpiritModeRecord,
        newEpoch: Int,
        now: Long,
        newId: () -> String,
        policy: PhotoPrep,
    ): OrderPlan<SpiritModeRecord, ContactMessage.SpiritMode>? {
        if (record.myEpoch == newEpoch) return null
        val id = newId()
        val control = ContactMessage.SpiritMode(SpiritModeEvent.RESET, id, newEpoch)
        if (!protects(record, now, policy)) {
            return OrderPlan(record.copy(myEpoch = newEpoch, updatedAt = now), listOf(control))
        }
        val paused = record.copy(
            state = SpiritModeState.PAUSED,
            requestOn = true,
            requestedAt = now,
            requestId = id,
            requestMine = true,
            myEpoch = newEpoch,
            updatedAt = now,
        )
        return OrderPlan(paused, listOf(control), "Spirit Mode is paused. You asked @{name} to turn it on again.")
    }

    /**
     * A gallery v2 view record ("visibleMs:1" while its session is open, "visibleMs:0" or absent
     * when not); anything unreadable counts as a closed record with no time shown.
     */
    @JvmStatic
    fun decodeV2Record(raw: String?): PhoneGalleryV2Record {
        val parts = raw?.split(':') ?: return PhoneGalleryV2Record(0L, false)
        val shown = parts.getOrNull(0)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        return PhoneGalleryV2Record(shown, parts.getOrNull(1) == "1")
    }

    /**
     * Seals the clear media keys of received gallery rows (key version 1) to the vault key
     * [publicKey], as PhoneGallery does for new shares: the row keeps the stripped entry and
     * "tag:base64" of the sealed key at key version 2. A row that fails to seal stays as it was.
     * Returns how many rows moved.
     */
    @JvmStatic
    fun migrate(
        store: SecureDatabase,
        publicKey: ByteArray,
        seal: (ByteArray, ByteArray, ByteArray) -> ByteArray,
    ): Int {
        val db = store.db
        val rows = db.rawQuery(
            "SELECT contact_id, id, data FROM gallery_contact WHERE vault_key IS NULL",
            null,
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)))
                }
            }
        }
        val tag = tag(publicKey)
        var moved = 0
        for ((contactId, id, data) in rows) {
            @Suppress("UNCHECKED_CAST")
            val entry = runCatching { GalleryEntry.parse(Json.parse(data) as Map<String, Any?>) }.getOrNull() ?: continue
            if (!hasClearKey(entry)) continue
            val sealed = runCatching { seal(publicKey, itemAad(contactId, id), entry.media!!.key!!) }.getOrNull() ?: continue
            val values = ContentValues().apply {
                put("data", Json.stringify(stripped(entry).wire()))
                put("vault_key", encode(tag, sealed))
                put("key_version", 2)
            }
            if (db.update("gallery_contact", values, "contact_id = ? AND id = ?", arrayOf(contactId, id)) > 0) moved++
        }
        return moved
    }

    // ---- orders ---------------------------------------------------------------------------------

    /** Where a seller's net amount of an order stands. */
    enum class Earning { PENDING, HELD, AVAILABLE, REFUNDED }

    /** Order states that end an order without completing it. */
    private val ENDED = setOf("CANCELLED", "DECLINED", "EXPIRED", "REFUNDED")

    /**
     * The bucket a seller order's net amount is in: none before payment; held while a dispute is
     * undecided or a completed order's reserve is still held; available once a completed order's
     * reserve is released; refunded when a paid order ended without completing; pending otherwise.
     */
    @JvmStatic
    fun earning(view: app.spirit.identity.OrderView): Earning? {
        val dispute = view.dispute
        return when {
            view.state == "AWAITING_PAYMENT" -> null
            dispute != null && dispute.state != "DECIDED" -> Earning.HELD
            view.state == "COMPLETED" && view.reserve == "reserved" -> Earning.HELD
            view.state == "COMPLETED" -> Earning.AVAILABLE
            view.state in ENDED -> if (view.reserve.isEmpty() || view.reserve == "none") null else Earning.REFUNDED
            else -> Earning.PENDING
        }
    }

    /** The order's state in words, from the seller's or the buyer's side. */
    @JvmStatic
    fun stateText(view: app.spirit.identity.OrderView, seller: Boolean): String {
        val dispute = view.dispute
        if (dispute != null && dispute.state != "DECIDED") return "Spirit Support is reviewing this order"
        return when (view.state) {
            "AWAITING_PAYMENT" -> if (seller) "Waiting for the buyer's payment" else "Waiting for your payment"
            "FUNDS_RESERVED" -> if (seller) "Paid: accept or decline" else "Paid: waiting for the seller"
            "SELLER_ACCEPTED" -> if (seller) "Accepted: start when ready" else "Accepted by the seller"
            "IN_PROGRESS" -> "In progress"
            "DELIVERED" -> if (seller) "Delivered: waiting for the buyer" else "Delivered: check and complete"
            "REVISION_REQUESTED" -> if (seller) "The buyer asked for changes" else "You asked for changes"
            "COMPLETED" -> if (dispute != null) "Decided by Spirit Support" else "Completed"
            "CANCELLED" -> "Cancelled"
            "DECLINED" -> "Declined by the seller"
            "EXPIRED" -> "Expired"
            "REFUNDED" -> "Refunded"
            else -> view.state.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
        }
    }

    /** Asks the relay to stop ringing the call invites [envelopeIds] sent to [contactId]'s mailbox. */
    suspend fun unringCall(messenger: Messenger, contactId: String, envelopeIds: List<String>) {
        val mailbox = messenger.work { messenger.store.contact(contactId)?.let { Messenger.outbound(it) } } ?: return
        messenger.relay.unring(mailbox, envelopeIds)
    }
}
