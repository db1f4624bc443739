package app.spirit.ui.screens.conversation

/** One message as the screen will see it. */
data class MessageUi(
    val id: String,
    val text: String,
    val outgoing: Boolean,
    val time: String,
    val status: String? = null,
    val note: Boolean = false,
    val canReply: Boolean = false,
    val canDeleteForBoth: Boolean,
    val canDeleteLocally: Boolean,
    val deleted: Boolean,
    val concealed: Boolean = false,
    val needsPermission: Boolean = false,
    val locked: Boolean = false,
    val quote: QuoteUi? = null,
    val attachment: AttachmentUi? = null,
    val playing: Boolean = false,
    val protectedCard: ProtectedCardUi? = null,
)
