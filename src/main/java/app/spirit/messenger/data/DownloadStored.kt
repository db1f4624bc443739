/*
 * Finishes a stored attachment download by looking up the attachment row for the payload's message
 * id, moving the partial file into the record's blob location on READY, saving the row with the
 * new state and signalling a change.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentRecord
import app.relay.storage.AttachmentState
import java.io.File

/**
 * @see Messenger.download
 */
class DownloadStored(
    private val messenger: Messenger, val payload: AttachmentRecord, val state: AttachmentState, val partial: File,
) {
    suspend operator fun invoke(): Boolean {
        val store = messenger.store
        // A missing row returns false before any file is moved or state saved.
        val record = store.attachment(payload.messageId)
            ?: return false
        // The finished file is moved into place before the row takes the new state.
        if (state == AttachmentState.READY && !partial.renameTo(messenger.blobFile(record))) return false
        store.saveAttachment(record.copy(state = state))
        // Listeners are told only after the row holds the new state.
        messenger.changed()
        // Any state other than READY is still saved but reports false.
        return state == AttachmentState.READY
    }
}
