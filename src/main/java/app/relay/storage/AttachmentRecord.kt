/*
 * Holds one attachment's metadata, transfer tokens, key, digest and state; toString prints only
 * the id, kind and state, so logging it leaves out the tokens, key and file name.
 */
package app.relay.storage

data class AttachmentRecord(
    val attachmentId: String,
    val messageId: String,
    val contactId: String,
    val kind: MessageKind,
    val mime: String,
    /** The sender's file name, if any. */
    val name: String?,
    val size: Long,
    val blobSize: Long,
    val blob: String,
    val downloadToken: String,
    val uploadToken: String?,
    val key: String,
    val digest: String,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val thumbnail: String?,
    val state: AttachmentState,
    val expiresAt: Long,
    val sealed: String? = null,
) {
    override fun toString() =
        "AttachmentRecord($attachmentId, $kind, $state, keys redacted)"
}
