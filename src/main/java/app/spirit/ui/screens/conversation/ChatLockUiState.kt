package app.spirit.ui.screens.conversation

/** UI state for the chat-lock screen. */
data class ChatLockUiState(
    val hasPin: Boolean,
    val hidden: Boolean,
    val lockedCount: Int,
    val form: ChatLockForm?,
    val oldPin: String,
    val newPin: String,
    val confirmPin: String,
    val appPin: String,
    val busy: Boolean,
    val error: String?,
    val done: String?,
    val confirmingRemove: Boolean,
)
