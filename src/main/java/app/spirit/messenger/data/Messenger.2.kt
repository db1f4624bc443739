/*
 * Holds the messenger's collaborators and per-instance state, and its companion has pure helpers:
 * they map message kinds to attachment types, build mailbox handles from stored identities, turn
 * network exceptions into user-facing text, and open PIN-sealed messages and attachments. The
 * private unsealed method joins the two halves. It picks the chat-PIN path or the spirit path from
 * the seal's prefix, holds the PIN key for a single open, and turns a still-sealed result into a
 * UserFacingException. The open helpers report a failed decryption by returning the record with
 * sealed still set, not by throwing.
 */
package app.spirit.messenger.data

import app.relay.crypto.CryptoFailure
import app.relay.crypto.OrderSession
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.AttachmentClient
import app.relay.network.InboundMailbox
import app.relay.network.MailboxId
import app.relay.network.OutboundMailbox
import app.relay.network.ReadCapability
import app.relay.network.RelayException
import app.relay.storage.AccountRecord
import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.MessageKind
import app.relay.storage.MessageRecord
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import app.spirit.identity.AttachmentDescriptor
import app.spirit.identity.AttachmentKind
import app.spirit.identity.BackupClient
import app.spirit.identity.IdentityClient
import app.spirit.identity.IdentityException
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.collections.SetsKt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Local identity and the conversation store.
 */
class Messenger(
    private val store: SecureDatabase,
    private val engine: VodozemacEncryptionEngine,
    private val relay: OrderSession,
    private val directory: IdentityClient,
    private val destroyLocalKeys: () -> Unit,
    private val backups: BackupClient,
    private val deviceStateKey: () -> ByteArray?,
    private val wipeAfterTenWrongPins: () -> Unit,
    internal val inviteTicketSpki: ByteArray,
    private val attachmentService: AttachmentClient,
    private val attachmentDir: File,
    private val chatLock: PinGuard?,
    internal val extras: (suspend () -> Unit)? = null,
    private val photoSanitizer: ((ByteArray) -> ByteArray)? = null,
    internal val spiritStore: SecureDatabase? = null,
    internal val spiritAccess: KeyringSpiritModeAccess? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val legacyProtectedViewer: Boolean = true,
) : ProtectedV2Source, ProtectedSource {
    // A kotlinx Mutex is not reentrant, so a coroutine that already holds it and locks it again
    // suspends forever.
    private val lock = Mutex()

    /** Contact id of the call in progress, if any. */
    @Volatile
    internal var callContact: String? = null

    @Volatile
    internal var callEvents: (() -> Unit)? = null

    // Starts at 0, and a StateFlow drops a value equal to the current one, so collectors only see
    // real changes.
    private val version = MutableStateFlow(0L)

    // Volatile so that a write on one thread is seen by readers on other threads without taking
    // the lock.
    @Volatile
    var closed = false

    @Volatile
    internal var gallery: PhoneGallery? = null

    /** Delivery counter → count. */
    private val diagDelta = HashMap<DeliveryCounter, Long>()

    /** Most recent failure code and when it was recorded. */
    private var diagErrorCode: String? = null
    private var diagErrorAt = 0L

    var failedDeleteAttempts = 0
    private val pendingUploadDeletes = ConcurrentLinkedQueue<String>()
    private var lastSyncAt = 0L

    private var lastBackupAttempt = 0L
    private var lastBackupDeleteAttempt = 0L

    private val pendingLookups = java.util.concurrent.ConcurrentHashMap<String, String?>()

    internal val inFlight = java.util.concurrent.ConcurrentHashMap<String, Unit>()

    private val pendingDelivered = java.util.LinkedHashMap<String, MutableList<DeliveryClaim>>()

    private val random = SecureRandom()
    private var lastDeferredRetry = 0L

    private val privacyPolicy: PhotoPrep = PhotoPrep.DEFAULT

    private val photoAcceptedAt = java.util.HashMap<String, Long>()

    private val spiritSecrets = ConcurrentHashMap<String, CharArray>()

    // Adds by to the counter's running total, starting from 0 when the counter is absent. For
    // example, two calls with the default by leave 2. It reads and then writes a plain HashMap, so
    // callers must not run it concurrently.
    private fun diagCount(counter: DeliveryCounter, by: Long = 1L) {
        diagDelta[counter] = (diagDelta[counter] ?: 0L) + by
    }

    /**
     * Returns [record] with its seal opened, or throws a [UserFacingException] saying why it can't be.
     */
    private suspend fun unsealed(contactId: String, record: AttachmentRecord): AttachmentRecord {
        // A record with no seal is returned at once, without looking up the contact or reading a
        // key.
        if (record.sealed == null) return record
        // The contact identity is needed to build the AAD for the PIN open, so a deleted contact
        // makes the attachment unreachable.
        val identity = work { store.contact(contactId) }
            ?: throw UserFacingException("This attachment is no longer available.", null)
        val sealed = record.sealed
        // Records sealed with the "sm1:" prefix belong to spirit mode; the rest are sealed under the chat PIN.
        if (sealed == null || !sealed.startsWith("sm1:")) {
            // The user sees the PIN prompt both when there is no chat lock and when it yields no
            // key.
            val key = chatLock?.secretKey()
                ?: throw UserFacingException("Enter your chat PIN to open this.", null)
            // The finally block zeroes the key whether the open succeeds or throws, so the secret
            // does not outlive this call.
            val opened = try {
                openAttachmentRecord(identity, record, key)
            } finally {
                key.fill(0)
            }
            // openAttachmentRecord signals failure only by returning the record still sealed, so
            // that is the test here.
            if (opened.sealed == null) return opened
            throw UserFacingException("This attachment can't be opened.", null)
        }
        // Records with the "sm1:" prefix go to the spirit opener, and a result that is still
        // sealed means the user must verify first.
        val opened = work { openSpiritAttachment(identity, record) }
        if (opened.sealed == null) return opened
        throw UserFacingException("Verify to continue.", null)
    }

    companion object {
        /** Keyed by [MessageKind] ordinal. */
        fun attachmentType(kind: MessageKind): AttachmentType? = when (kind.ordinal) {
            // Only ordinals 1, 2, 3 and 6 map to a type. For example, ordinal 5 gives null here,
            // although descriptor treats it as a photo.
            1 -> AttachmentType.Photo
            2 -> AttachmentType.Voice
            3 -> AttachmentType.File
            6 -> AttachmentType.Video
            else -> null
        }

        /**
         * The standard alphabet without '=' padding: 2 bytes encode to 3 characters instead of 4.
         */
        fun b64(bytes: ByteArray): String = Base64.getEncoder().withoutPadding().encodeToString(bytes)

        fun descriptor(record: AttachmentRecord): AttachmentDescriptor {
            // Keyed by [MessageKind] ordinal.
            val kind = if (isProtectedVideo(record)) {
                AttachmentKind.Video
            } else {
                when (record.kind.ordinal) {
                    0, 3, 4 -> AttachmentKind.File
                    1, 5 -> AttachmentKind.Photo
                    2 -> AttachmentKind.Voice
                    6 -> AttachmentKind.Video
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            return AttachmentDescriptor(
                kind,
                record.blob,
                record.downloadToken,
                record.key,
                record.digest,
                record.size,
                record.blobSize,
                record.mime,
                record.name,
                record.width,
                record.height,
                record.durationMs,
                record.thumbnail,
            )
        }

        /**
         * A getter, so every read builds a new exception whose stack trace starts at the caller.
         */
        val protectedGone: UserFacingException
            get() = UserFacingException("This protected photo is no longer available.", null)

        /**
         * Unlike outbound, there are no null checks: the inbound mailbox id and capabilities are
         * taken straight from the identity.
         */
        fun inbound(identity: ContactIdentity): InboundMailbox = InboundMailbox(
            MailboxId(identity.inboundMailboxId),
            ReadCapability(identity.inboundRead, 0),
            ReadCapability(identity.inboundAdmin, 4),
        )

        fun introInbox(record: AccountRecord): InboundMailbox = InboundMailbox(
            MailboxId(record.introMailboxId),
            ReadCapability(record.introRead, 0),
            ReadCapability(record.introAdmin, 4),
        )

        fun isProtectedVideo(record: AttachmentRecord): Boolean =
            record.kind == MessageKind.PROTECTED_PHOTO && record.mime == "video/mp4"

        /**
         * Binds a seal to its contact, message and direction, and uses wireId when present,
         * otherwise messageId. For example, contact "c1" with wireId null and messageId "m9" gives
         * "c1|m9|" followed by the direction name. A sealed value moved to another message
         * therefore fails to open.
         */
        fun lockAad(identity: ContactIdentity, record: MessageRecord): ByteArray =
            "${identity.contactId}|${record.wireId ?: record.messageId}|${record.direction.name}"
                .toByteArray(Charsets.UTF_8)

        /**
         * Checks run in order: any IOException counts as a connectivity problem. IdentityException
         * and RelayException fall through to the rate-limit text only on status 429. Any other
         * exception gets the generic text.
         */
        internal fun networkMessage(e: Exception): String {
            if (e is IOException) return "Couldn't reach the server. Check your connection and try again."
            if (e is IdentityException) {
                if (e.status != 429) return "The server refused that request."
            } else {
                if (e !is RelayException) return "Something went wrong. Please try again."
                if (e.status != 429) return "The message server refused that request."
            }
            return "Too many attempts. Try again in a minute."
        }

        /** Opens a PIN-sealed attachment; on any failure the record comes back unchanged. */
        fun openAttachmentRecord(identity: ContactIdentity, record: AttachmentRecord, key: ByteArray?): AttachmentRecord {
            val sealed = record.sealed
            // All three must hold: a seal, a key, and a seal without the spirit prefix. Otherwise
            // the record is returned untouched.
            if (sealed != null && key != null && !sealed.startsWith("sm1:")) {
                try {
                    val aad = lockAad(identity, record)
                    val ciphertext = Base64.getDecoder().decode(sealed)
                    val plain = SetsKt.open(key, "attachment", aad, ciphertext)
                    // The plaintext must split into exactly seven newline-separated fields:
                    // caption, Base64 name, mime, width, height, duration and thumbnail. Any other
                    // count leaves the record sealed.
                    val fields = String(plain, Charsets.UTF_8).split("\n")
                    if (fields.size == 7) {
                        // An empty name field means no name. Otherwise the field is Base64 of the
                        // UTF-8 name.
                        val name = fields[1].ifEmpty { null }
                            ?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
                        return record.copy(
                            mime = fields[2],
                            name = name,
                            sealed = null,
                            caption = fields[0],
                            width = fields[3].toInt(),
                            height = fields[4].toInt(),
                            durationMs = fields[5].toLong(),
                            thumbnail = fields[6].ifEmpty { null },
                        )
                    }
                } catch (_: Exception) {
                }
            }
            return record
        }

        /** Opens a PIN-sealed message; if it can't be decrypted the record comes back unchanged. */
        fun openMessage(identity: ContactIdentity, record: MessageRecord, key: ByteArray?): MessageRecord {
            val sealed = record.sealed
            if (sealed != null && key != null && !sealed.startsWith("sm1:")) {
                // Unlike the attachment opener, only CryptoFailure is caught here. A malformed
                // Base64 seal throws to the caller instead.
                return try {
                    val aad = lockAad(identity, record)
                    val ciphertext = Base64.getDecoder().decode(sealed)
                    val plain = SetsKt.open(key, "message", aad, ciphertext)
                    record.copy(text = String(plain, Charsets.UTF_8), sealed = null)
                } catch (_: CryptoFailure) {
                    record
                }
            }
            return record
        }

        internal fun outbound(identity: ContactIdentity): OutboundMailbox? {
            // Returns null until the contact has both an outbound mailbox id and a write
            // capability.
            val outboundMailboxId = identity.outboundMailboxId ?: return null
            val outboundWrite = identity.outboundWrite ?: return null
            return OutboundMailbox(MailboxId(outboundMailboxId), ReadCapability(outboundWrite, 6))
        }

        /**
         * The same as lockAad with a "spirit|" prefix, so a spirit-mode AAD never matches a
         * PIN-mode AAD for the same message.
         */
        fun spiritAad(identity: ContactIdentity, record: MessageRecord): ByteArray =
            "spirit|${identity.contactId}|${record.wireId ?: record.messageId}|${record.direction.name}"
                .toByteArray(Charsets.UTF_8)
    }
}
