/*
 * Records an outgoing attachment message. Lookups such as the quoted wire id, the sequence number,
 * the active period and the policy JSON happen first. The rows are then written in one
 * transaction, and only after commit is the blob renamed and listeners notified.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.MessageDirection
import app.relay.storage.MessageKind
import app.relay.storage.MessageRecord
import app.relay.storage.ProtectedMediaRecord
import app.spirit.identity.ProtectedMediaPolicy
import java.io.File

/**
 * Stores the outgoing message and its attachment in one transaction, together with
 * the protected-media row when a policy is given, then moves the partial blob into place.
 */
internal fun Messenger.insertOutgoingAttachment(
    replyTo: String?,
    messageId: String,
    contactId: String,
    now: Long,
    kind: MessageKind,
    policy: ProtectedMediaPolicy?,
    attachment: AttachmentRecord,
    partial: File,
) {
    val replyWireId = replyTo?.let { quotedWireId(contactId, it) }
    val queued = store.nextSeq(contactId)
    // A period id is set only while the contact's effective privacy mode is active at now;
    // otherwise it is null.
    val periodId = store.privacyMode(contactId)?.let { PhotoPrep.effective(it, now, privacyPolicy) }
        ?.takeIf { PhotoPrep.isActive(it, now, privacyPolicy) }?.periodId
    val message = MessageRecord(
        messageId, contactId, MessageDirection.OUTGOING, "", "ENCRYPTED", now,
        wireId = messageId, replyTo = replyWireId, kind = kind, seq = queued, periodId = periodId,
    )
    val policyWire = policy?.wireJson()
    store.db.beginTransaction()
    try {
        // A policy whose wire JSON is null gets no protected-media row, the same as a plain
        // attachment.
        if (policy != null && policyWire != null) {
            val protectedRecord = ProtectedMediaRecord(
                messageId, contactId, true, policyWire, updatedAt = now, eventId = null, strikes = 0,
            )
            store.insertMessage(message)
            store.saveAttachment(attachment)
            store.saveProtectedMedia(protectedRecord)
        } else {
            store.insertMessage(message)
            store.saveAttachment(attachment)
        }
        store.db.setTransactionSuccessful()
    } finally {
        // If any insert throws, endTransaction rolls back every row and the rename below never
        // runs.
        store.db.endTransaction()
    }
    partial.renameTo(blobFile(attachment))
    changed()
}
