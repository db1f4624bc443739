/*
 * Turns rows in a SecureDatabase into chat messages and guards access to attachments and backup
 * keys. chatMessages opens each stored message with the caller's key. It then reopens bodies
 * prefixed "sm1:" with a per-contact secret from spiritSecrets, joins attachments, protected media
 * and reply targets by id, and passes each row to toChat. Calling changed bumps version, so
 * collectors of that flow see each change. Key arrays from chatLock and deviceStateKey are zeroed
 * after every use.
 */
package app.spirit.messenger.data

import app.relay.crypto.BackupCipher
import app.relay.network.AttachmentClient
import app.relay.storage.AttachmentRecord
import app.relay.storage.ContactIdentity
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The encrypted message store, in memory.
 */
class Messenger(
    private val store: SecureDatabase,
    private val deviceStateKey: () -> ByteArray,
    private val attachmentService: AttachmentClient? = null,
    private val attachmentDir: File? = null,
    val chatLock: PinGuard? = null,
    val spiritAccess: KeyringSpiritModeAccess? = null,
) : ProtectedV2Source, ProtectedSource {
    /** Bumped by [changed] on every change in the store. */
    internal val version = MutableStateFlow(0L)
    /**
     * Spirit-mode secrets keyed by contactId; when a contact has no entry, chatMessages leaves its
     * "sm1:" bodies sealed.
     */
    private val spiritSecrets = ConcurrentHashMap<String, ByteArray>()

    suspend fun backupStatus() = work { store.backupStatus() }

    /** Where an attachment's encrypted blob lives on disk. */
    fun blobFile(record: AttachmentRecord): File {
        // Throws IllegalStateException when no directory was given; the blob's file name is the
        // record's attachmentId.
        val dir = checkNotNull(attachmentDir) { "no attachment directory" }
        return File(dir, record.attachmentId)
    }

    internal fun changed() {
        // Each call raises the value by one, for example from 3 to 4, and StateFlow emits the new
        // value to collectors.
        version.value += 1
    }

    /** Decrypt the sealed attachment state only after the chat PIN gate has opened. */
    fun chatLockOpened(contactId: String, record: AttachmentRecord): AttachmentRecord {
        // Records that are already open pass through unchanged; an unknown contact or a missing
        // lock or key also returns the record still sealed.
        if (record.sealed == null) return record
        val contact = store.contact(contactId) ?: return record
        val key = chatLock?.secretKey() ?: return record
        return try {
            openAttachmentRecord(contact, record, key)
        } finally {
            // Runs in finally, so the PIN-derived key is wiped even if opening throws.
            key.fill(0)
        }
    }

    @Throws(IOException::class)
    fun chatMessages(
        contact: ContactIdentity,
        keyBytes: ByteArray,
        now: Long,
        spiritMode: PrivacyModeStatus,
    ): List<ChatMessage> {
        val contactId = contact.contactId
        val rows = store.messages(contactId).map { stored ->
            val opened = openMessage(contact, stored, keyBytes)
            val sealed = opened.sealed
            // "sm1:" bodies are sealed again with the contact's spirit-mode secret.
            if (sealed == null || !sealed.startsWith("sm1:")) return@map opened
            val access = spiritAccess ?: return@map opened
            val body = spiritSecrets[contactId] ?: return@map opened
            try {
                // Any failure here, such as bad Base64 or a failed keyring open, is caught below
                // and the row keeps its sealed body.
                val payload = Base64.getDecoder().decode(sealed.removePrefix("sm1:"))
                val aad = spiritAad(contact, opened)
                val plain = access.keyring().open(
                    body,
                    "spirit-mode-v1",
                    aad,
                    payload,
                )
                opened.copy(body = String(plain))
            } catch (e: Exception) {
                opened
            }
        }
        // Lets a row's replyTo find the replied-to row; rows without a wireId are left out, and on
        // duplicate wireIds the last row wins.
        val wires = rows.filter { it.wireId != null }.associateBy { it.wireId }
        // The "1 = 1" filter loads every attachment, then the list is narrowed to this contact in
        // memory; only the last attachment per messageId is kept.
        val media = store.attachmentWhere("1 = 1", null)
            .filter { it.contactId == contactId }
            .map {
                spiritOpenAttachment(
                    contact,
                    openAttachmentRecord(contact, it, keyBytes),
                )
            }
            .associateBy { it.messageId }
        // use closes the cursor even if reading a row throws.
        val protectedCards = store.db.rawQuery(
            "SELECT * FROM protected_media WHERE contact_id = ?",
            arrayOf(contactId),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(SecureDatabase.protectedFrom(cursor))
            }
        }.associateBy { it.messageId }
        val rules = receiptSettingsNow()
        val periods = livePeriods(now, contactId)
        val normal = rows.map { row ->
            toChat(
                row,
                media[row.messageId],
                row.replyTo?.let { wires[it] },
                rules,
                periods,
                protectedCards[row.messageId],
                now,
            )
        }
        val grants = spiritMode.grants
        // Outside spirit mode, unread flags are left as computed.
        if (!spiritMode.active) return normal
        // In spirit mode, unread messages that may not be reopened are shown as read.
        return normal.map { row ->
            if (row.unread && !OrderRules.reopenable(row, normal, grants)) {
                row.copy(unread = false)
            } else {
                row
            }
        }
    }

    suspend fun checkVideoSendable(id: String) {
        // The gate is checked before attachment support, so its failure takes precedence.
        SendGate.check()
        if (attachmentService != null && attachmentDir != null) {
            work { store.videoSendable(id) }
            return
        }
        // error throws IllegalStateException when either the attachment service or the directory
        // is missing.
        error("Attachments aren't available in this build.")
    }

    /** Restores the backup cipher with the device state key, wiping the key afterwards. */
    fun cipherFrom(wrapped: String): BackupCipher {
        // A fresh key is fetched on each call and zeroed in finally, even if restoring fails.
        val key = deviceStateKey()
        return try {
            BackupCipher.restoreWrapped(wrapped, key)
        } finally {
            key.fill(0)
        }
    }

    /** Declines every pending request, one contact at a time. */
    suspend fun declineAll() {
        val pending: List<String> = work { store.requests() }
        for (id in pending) {
            // Each decline is a separate work call, so if one fails, requests declined before it
            // stay declined.
            work { store.decline(id) }
        }
    }
}
