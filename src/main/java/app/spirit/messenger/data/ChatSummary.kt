/*
 * Per-contact chat list row: last message preview, unread count, lock flag and optional photo.
 */
package app.spirit.messenger.data

data class ChatSummary(
    val contactId: String,
    val username: String,
    val lastText: String?,
    val lastAt: Long?,
    val lastOutgoing: Boolean,
    val unread: Int,
    val locked: Boolean,
    val photo: ByteArray?,
    val spirit: Boolean,
)
