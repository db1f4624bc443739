/*
 * Immutable value for one chat message: its content, timing, send state, and the flags that
 * control reply, deletion and locked or protected display.
 */
package app.spirit.messenger.data

/**
 * As a data class, its equality and copy() cover every listed field.
 */
data class ChatMessage(
    val id: String,
    val text: String,
    val outgoing: Boolean,
    val at: Long,
    val expiresAt: Long,
    val sendState: SendState?,
    val unread: Boolean,
    val note: Boolean,
    val canReply: Boolean,
    val canDeleteForBoth: Boolean,
    val canDeleteLocally: Boolean,
    val deleted: Boolean,
    val replyTo: ReplyPreview?,
    val attachment: AttachmentInfo?,
    val seq: Long?,
    val wireId: String?,
    val locked: Boolean,
    val protectedMedia: ProtectedInfo?,
)
