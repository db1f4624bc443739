/*
 * Functions of several owners that the optimizer merged into one holder: the build's settings
 * (fromBuild), the store guard the repositories run their work through (onStore), the Spirit Mode
 * rules that mirror PhotoPrep's privacy-mode rules (effective, open, protects, isOn, canRequest,
 * settled), the backup-check intervals and the vault's per-item AAD.
 */
package app.spirit.messenger.data

import android.content.Context
import app.relay.storage.SpiritModeRecord
import app.relay.storage.SpiritModeState
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GallerySealed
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
}
