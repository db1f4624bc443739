/*
 * Ends a protected view session. The Messenger version only acts on an incoming record that
 * belongs to the given contact. Depending on the flags, it finishes the record as viewed, removes
 * it, or just closes the session. It then deletes the local blob of any removed attachment and
 * signals a change. The gallery version wipes the cached display bytes and burns the item only on
 * a final deletion.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.ProtectedMediaState

/** Closes the view session of an incoming protected attachment; returns the removed attachment, if any. */
internal fun Messenger.endProtectedView(
    messageId: String,
    final: Boolean,
    delete: Boolean,
    contactId: String,
): AttachmentRecord? {
    var removed: AttachmentRecord? = null
    // A missing, outgoing or other-contact record changes nothing and yields null.
    store.protectedMedia(messageId)
        ?.takeIf { it.contactId == contactId && !it.outgoing }
        ?.let { record ->
            val now = clock()
            // final wins over delete: it marks VIEWED and passes delete through, while delete
            // alone marks REMOVED and always deletes.
            if (final) {
                removed = store.finishProtected(messageId, ProtectedMediaState.VIEWED, delete, now)
            } else if (delete) {
                removed = store.finishProtected(messageId, ProtectedMediaState.REMOVED, true, now)
            } else {
                // Pausing drops the running session.
                store.saveProtectedMedia(record.copy(visibleMs = 0L, sessionOpen = false, updatedAt = now))
            }
            removed?.let { deleteLocalBlob(it) }
            changed()
        }
    return removed
}

internal fun PhoneGallery.endProtectedView(
    messageId: String,
    final: Boolean,
    delete: Boolean,
    contactId: String,
) {
    // Wipe the decrypted bytes kept for display.
    val bytes = prepared.remove(messageId)
    if (bytes != null) {
        bytes.fill(0)
    }
    // Both flags are needed; either one alone only clears the cached bytes.
    if (final && delete) {
        burn(contactId, messageId)
    }
}
