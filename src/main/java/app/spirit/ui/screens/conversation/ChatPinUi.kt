package app.spirit.ui.screens.conversation

/** PIN-entry form state. */
data class ChatPinUi(
    val pin: String = "",
    val error: String? = null,
    val busy: Boolean = false,
)
