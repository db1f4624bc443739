/*
 * Marks a contact's unread incoming messages as read and reports them back. It passes three checks
 * in order: an early exit for protected chats, one transaction that selects rows and then updates
 * exactly those, and a fresh contact check that decides whether receipts go out. The selected list
 * is the only thing carried from the transaction to the sending step.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import app.relay.storage.MessageRecord
import app.relay.storage.SecureDatabase
import app.spirit.identity.ContactMessage
import app.spirit.identity.ReceiptKind

/**
 * Marks the contact's incoming, decrypted messages DISPLAYED (read) and, when the
 * contact is established and not blocked and the local read-receipt setting is on,
 * sends the contact Read receipts naming their wire ids (batched at 100 per control
 * message). A chat in an active privacy mode or one that is locally protected is
 * left untouched.
 *
 * Only rows still `DECRYPTED` flip, so re-running never re-announces. Rows with no
 * [MessageRecord.wireId] are read locally but not named to the sender.
 */
internal suspend fun Messenger.markDisplayedRead(contactId: String) {
    // Chats in an active privacy mode or locally protected are left as they are.
    if (PhotoPrep.isActive(store.privacyMode(contactId), clock(), privacyPolicy)) return
    val contact = store.contact(contactId)
    // A contact missing from the store skips this check, so its messages can still be marked read.
    if (contact != null && locallyProtects(contact, clock(), allChatsOn() && myEpoch() > 0)) return
    // Select the rows about to be read, then flip the same set in one transaction.
    val db = store.db
    db.beginTransaction()
    val read = mutableListOf<MessageRecord>()
    try {
        // Deleted and protected-photo messages are excluded, as are rows tagged with a period
        // other than the contact's current privacy_mode period. With no privacy_mode row, the
        // subquery yields NULL, so only rows with a null period_id match. Ordering by at and then
        // id keeps the receipts in arrival order.
        db.rawQuery(
            "SELECT * FROM message WHERE contact_id = ? AND direction = ? AND state = ?" +
                " AND kind != ?" +
                " AND kind != ? AND (period_id IS NULL OR period_id =" +
                " (SELECT p.period_id FROM privacy_mode p WHERE p.contact_id = message.contact_id))" +
                " ORDER BY at, id",
            arrayOf(contactId, "INCOMING", "DECRYPTED", "DELETED", "PROTECTED_PHOTO"),
        ).use { cursor -> while (cursor.moveToNext()) read += SecureDatabase.messageFrom(cursor) }
        // This WHERE clause must match the query's exactly, or the receipt list would differ from
        // the rows flipped.
        db.update(
            "message",
            ContentValues().apply { put("state", "DISPLAYED") },
            "contact_id = ? AND direction = ? AND state = ?" +
                " AND kind != ?" +
                " AND kind != ? AND (period_id IS NULL OR period_id =" +
                " (SELECT p.period_id FROM privacy_mode p WHERE p.contact_id = message.contact_id))",
            arrayOf(contactId, "INCOMING", "DECRYPTED", "DELETED", "PROTECTED_PHOTO"),
        )
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    // If nothing flipped, there are no receipts and no change notification.
    if (read.isEmpty()) return
    // The DISPLAYED flip above is local; announce it only when read receipts are
    // on and the contact is reachable.
    val current = store.contact(contactId)
    if (current == null || !current.established || current.blocked || !receiptSettingsNow().read) {
        changed()
        return
    }
    // For example, 250 wire ids go out as batches of 100, 100 and 50. If no row has a wire id,
    // nothing is sent, but changed() still runs.
    val wireIds = read.mapNotNull { it.wireId }
    // A failed send is skipped; the remaining batches still go out.
    for (chunk in wireIds.chunked(100)) {
        runCatching { sendControl(current, ContactMessage.Receipt(ReceiptKind.Read, chunk)) }
    }
    changed()
}
