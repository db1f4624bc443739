package app.spirit.messenger.data

/**
 * The quoted message shown above a bubble: what was said, who by, and what kind of
 * attachment it carried.
 */
data class ReplyPreview(
    val text: String?,
    val outgoing: Boolean,
    val type: AttachmentType?,
)
