/*
 * Relay-side cleanup for attachment blobs after they have been downloaded.
 */
package app.spirit.messenger.data

import app.relay.network.AttachmentClient
import app.relay.storage.AttachmentRecord

// Removes the downloaded blob from the relay.
internal suspend fun deleteDownloadedBlob(service: AttachmentClient, attachment: AttachmentRecord) {
    // The call passes the blob and its download token.
    service.delete(attachment.blob, attachment.downloadToken)
}
