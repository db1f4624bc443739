/*
 * Files incoming intros as contact requests, answers block and protection questions, and clears
 * messages whose privacy period has lapsed, all over a SecureDatabase held in store. Period
 * questions share one path: a PrivacyModeRecord goes through PhotoPrep.effective with the shared
 * privacyPolicy, and only then is it asked which periods are live. This keeps incomingPeriod,
 * livePeriods and locallyProtects consistent at a given time. The suspend helpers run their store
 * calls inside work. Protected attachments are refused by openAttachment and the legacy path.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import app.relay.crypto.CryptoFailure
import app.relay.crypto.ReceivedEnvelope
import app.relay.storage.AccountRecord
import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.ContactRequestRecord
import app.relay.storage.MessageDirection
import app.relay.storage.MessageRecord
import app.relay.storage.PrivacyModeRecord
import app.relay.storage.PrivacyState
import app.relay.storage.ProtectedMediaRecord
import app.relay.storage.RequestDirection
import app.relay.storage.RequestState
import app.relay.storage.SecureDatabase
import app.spirit.identity.ContactMessage
import app.spirit.identity.ContactRejectedException
import app.spirit.identity.IdentityProtocolException
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.identity.VerificationDeferredException
import com.google.android.gms.common.internal.zzv

/**
 * The constructor is private; spiritStore and spiritAccess may be null, and locallyProtects and
 * myEpoch then fall back to false and 0.
 */
class Messenger private constructor(
    val store: SecureDatabase,
    private val transport: ConvexTransport?,
    private val receiver: Receiver?,
    private val crypto: UcifCrypto?,
    directoryApi: DirectoryApi?,
    val newId: () -> String,
    private val v2: V2Engine? = null,
    val spiritStore: SecureDatabase? = null,
    val spiritAccess: KeyringSpiritModeAccess? = null,
    private val v2Enabled: Boolean = false,
    private val spiritModeEnabled: Boolean = false,
    private val spiritProtectAdults: Boolean = false,
    /** Whether old-scheme media still opens. */
    val legacyProtectedViewer: Boolean,
) : ProtectedV2Source, ProtectedSource {

    /**
     * This single instance is passed to every PhotoPrep and OrderRules check, so all period
     * decisions use the same policy and fastClock.
     */
    val privacyPolicy = PhotoPrep(fastClock)

    /** A received intro, stored as an incoming contact request. */
    suspend fun handleIntro(envelope: ReceivedEnvelope, serverTime: Long) {
        try {
            // openRequest either returns a verified request or throws one of the exceptions
            // handled below; each outcome saves at most one INCOMING record, always under a fresh
            // id.
            val request = exchange().openRequest(envelope)
            if (isBlocked(request.ed25519, request.username)) return       // silently drop
            store.saveRequest(
                ContactRequestRecord(
                    id = newId(),
                    direction = RequestDirection.INCOMING,
                    username = request.username,
                    state = RequestState.VERIFIED,
                    verifiedNumber = request.localId,
                    requestedAt = serverTime,
                    ed25519 = request.ed25519,
                    curve25519 = request.curve25519,
                    replyMailbox = request.replyTo.id.value,
                    replyToken = request.replyTo.write.token,
                ),
            )
        } catch (e: VerificationDeferredException) {
            // Intro that could not be verified this round: stored as deferred.
            val message = e.pending.inner as ContactMessage.Request
            // Only the claimed username is known at this point, so the block check cannot match an
            // identity key.
            if (isBlocked(null, message.from)) return
            store.saveRequest(
                ContactRequestRecord(
                    id = newId(),
                    direction = RequestDirection.INCOMING,
                    username = message.from,
                    state = RequestState.DEFERRED,
                    verifiedNumber = e.pending.transportSenderDeviceId,
                    requestedAt = serverTime,
                    replyMailbox = message.replyMailbox.id,
                    replyToken = message.replyMailbox.write,
                    replyMailboxPublicKey = e.pending.replyMailboxPublicKey,
                    directoryInviteJson = message.directoryInvite,
                ),
            )
        } catch (rejection: ContactRejectedException) {
            // A rejection is stored only when it names a claimed username.
            val claimed = rejection.claimedUsername ?: return
            // No keys or reply mailbox are stored here, so this record cannot be answered; it
            // keeps the claimed name and the rejection reason.
            store.saveRequest(
                ContactRequestRecord(
                    id = newId(),
                    direction = RequestDirection.INCOMING,
                    username = claimed,
                    state = RequestState.REJECTED,
                    verifiedNumber = newId(),
                    requestedAt = serverTime,
                    reason = rejection.reason.name,
                ),
            )
        } catch (e: CryptoFailure) {
        } catch (e: IdentityProtocolException) {
            // Undecryptable or malformed intros are dropped without creating a request.
        }
    }

    /** Whether any contact is locked. */
    suspend fun hasLockedContacts(): Boolean =
        work { store.spiritCountLockedContacts() } > 0

    /** Period id for an incoming item, and whether that period is no longer live. */
    fun incomingPeriod(n: Long, from: String, bodyHint: String?, protected: Boolean): zzv {
        // A missing record leaves state null, and that null is passed on to isActive and
        // livePeriods.
        val record = store.privacyMode(from)
        // Resolve a lapsed window once, so both inputs below read current state.
        val state = record?.let { PhotoPrep.effective(it, n, privacyPolicy) }
        val protectedNow = PhotoPrep.isActive(state, n, privacyPolicy)
        // A body hint always wins. Without one, only an unprotected item arriving while the mode
        // is active claims the current periodId; a protected item without a hint claims nothing.
        val claimed = bodyHint ?: if (!protected && protectedNow) state?.periodId else null
        // reopen is true only for a claimed period missing from the live set, for example a hint
        // naming a period that has since ended.
        val reopen = claimed != null && claimed !in PhotoPrep.livePeriods(state)
        return zzv(claimed, reopen)
    }

    /** Whether an identity key or username is on the block list. */
    fun isBlocked(identityKey: String?, username: String): Boolean {
        val blocked = store.blocked()
        if (blocked.isEmpty()) return false
        // A block entry matches either the exact identity key or an ed25519 field holding the
        // username prefixed with @, so a username block works even before any key is known.
        return blocked.any { identity ->
            (identityKey != null && identity.ed25519 == identityKey) || identity.ed25519 == "@$username"
        }
    }

    /** Old-scheme opening: the record plus its v1 policy, only for v1 keys and
     *  only while the legacy viewer is enabled. */
    fun legacyViewable(
        messageId: String,
        requester: String,
    ): Pair<ProtectedMediaRecord, ProtectedMediaPolicy> {
        // viewable runs first, so any failure there propagates before the legacy checks.
        val (record, policy) = viewable(messageId, requester)
        // All three must hold: policy version 1, record key version 1, and the legacy viewer
        // enabled. Otherwise error throws IllegalStateException.
        if (policy.version != 1 || record.keyVersion != 1 || !legacyProtectedViewer) {
            error("Verify to continue.")
        }
        return record to policy
    }

    /** Live periods of a relationship. */
    fun livePeriods(now: Long, contactId: String): Set<String> {
        val record = store.privacyMode(contactId)
        // This is the same effective-state step as in incomingPeriod, so both agree on which
        // periods are live at the same time.
        val state = record?.let { PhotoPrep.effective(it, now, privacyPolicy) }
        return PhotoPrep.livePeriods(state)
    }

    /** Protects locally when the Spirit Mode record does, or when the user
     *  protects and the contact is established and not blocked. */
    fun locallyProtects(contact: ContactIdentity, now: Long, userProtects: Boolean): Boolean {
        // Without a Spirit Mode store nothing is protected locally, even when the user asked for
        // it.
        val v2s = spiritStore ?: return false
        val record = v2s.spiritMode(contact.contactId)
        val confirmedContact = contact.established && !contact.blocked
        // Either condition is enough; an active Spirit Mode record protects whatever userProtects
        // says.
        return OrderRules.protects(record, now, privacyPolicy) || (userProtects && confirmedContact)
    }

    /** Clears messages whose period is no longer live: empties their text,
     *  removes their attachments, protected media and grants, then deletes
     *  the local blobs. */
    fun lockStale(contactId: String, state: PrivacyModeRecord) {
        // While the user's own request to switch on is pending, only requestId stays live;
        // otherwise only periodId does. For example, REQUESTED with requestMine, requestOn and
        // requestId r1 keeps r1 and clears every other period.
        val live = when {
            state.state == PrivacyState.REQUESTED && state.requestMine && state.requestOn ->
                state.requestId?.let { setOf(it) } ?: emptySet()
            else -> state.periodId?.let { setOf(it) } ?: emptySet()
        }
        val db = store.db
        db.beginTransaction()
        val keyBlobsToDelete = try {
            // With no live period the NOT IN clause is dropped, so every message of the contact
            // that has a period is cleared. Rows with a null period_id are never touched.
            val keySql = "contact_id = ? AND period_id IS NOT NULL" +
                if (live.isEmpty()) "" else " AND period_id NOT IN (${live.joinToString(", ") { "?" }})"
            // Only rows that still have text or an attachment are fetched, so tombstoned rows are
            // skipped here. The update below uses keySql and rewrites every matching row.
            val messageSql = "$keySql AND (text != '' OR id IN (SELECT message_id FROM attachment))"
            // The arguments line up with the placeholders: contactId first, then one per live id.
            val keyArgs = arrayOf(contactId, *live.toTypedArray())
            val messages = db.rawQuery("SELECT * FROM message WHERE $messageSql", keyArgs).use { cursor ->
                buildList { while (cursor.moveToNext()) add(SecureDatabase.messageFrom(cursor)) }
            }
            val keyBlobs = messages
                .mapNotNull { message ->
                    val blob = store.attachmentWhere("message_id = ?", arrayOf(message.messageId)).firstOrNull()
                    db.delete("attachment", "message_id = ?", arrayOf(message.messageId))
                    db.delete("protected_media", "message_id = ?", arrayOf(message.messageId))
                    message.wireId?.let {
                        db.delete("privacy_grant", "contact_id = ? AND wire_id = ?", arrayOf(message.contactId, it))
                    }
                    blob
                }
            // Rows stay in place with empty text and null reply_to and sealed, so message ids
            // survive.
            val values = ContentValues()
            values.put("text", "")
            values.putNull("reply_to")
            values.putNull("sealed")
            db.update("message", values, keySql, keyArgs) // tombstone in place
            db.setTransactionSuccessful()
            keyBlobs
        } finally {
            db.endTransaction()
        }
        // Blobs are deleted only after the commit. If anything inside throws, endTransaction rolls
        // back and no blob is removed.
        keyBlobsToDelete.forEach { deleteLocalBlob(it) }
    }

    suspend fun markRevealed(contactId: String, messageId: String) {
        work { store.markRevealed(contactId, messageId) }
    }

    /**
     * This throws IllegalStateException when no account is stored; notifyingBoxes reads
     * store.account() directly to avoid that.
     */
    internal fun me(): AccountRecord = store.account() ?: error("No account on this phone.")

    /** Current keyring epoch, or 0 when it cannot be read. */
    fun myEpoch(): Int =
        spiritAccess?.let { runCatching { it.keyring().keyEpoch() }.getOrNull() } ?: 0

    /** A local note, stored as an incoming message. */
    internal fun note(n: Long, from: String, text: String) = MessageRecord(newId(), from, MessageDirection.INCOMING, text, "NOTE", n)

    /** Mailboxes to watch: the intro inbox unless requests are muted, plus
     *  every contact that is neither blocked nor locked. */
    fun notifyingBoxes(): List<app.spirit.notifier.InboundMailbox> {
        // Without an account there is nothing to watch, and an empty list is returned rather than
        // an error.
        val me = store.account() ?: return emptyList()
        val boxes = mutableListOf<app.spirit.notifier.InboundMailbox>()
        // Only the exact value "1" mutes requests; a missing or different setting keeps the intro
        // inbox.
        if (store.setting("requests.muted") != "1") boxes += introInbox(me)
        store.contacts().filter { !it.blocked && !it.locked }
            .forEach { boxes += inbound(it) }
        return boxes
    }

    /**
     * The protected check comes first, so protected media never reaches decryptAttachment through
     * this path.
     */
    suspend fun openAttachment(contactId: String, messageId: String): Any? =
        work { store.requiresProtectedViewer(messageId) }.let { protected ->
            if (protected) {
                error("Open this protected photo from its card.")
            } else decryptAttachment(contactId, messageId)
        }

}
