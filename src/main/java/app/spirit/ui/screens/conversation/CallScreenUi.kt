package app.spirit.ui.screens.conversation

/** UI state for the in-call screen. */
data class CallScreenUi(
    val phase: CallScreenPhase,
    val username: String,
    val status: String,
    val timer: String?,
    val muted: Boolean,
    val speaker: Boolean,
)
