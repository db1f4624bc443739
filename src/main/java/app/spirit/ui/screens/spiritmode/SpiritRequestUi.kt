package app.spirit.ui.screens.spiritmode

/** Sender side of the request flow. */
data class SpiritRequestUi(
    val username: String,
    val step: SpiritRequestStep,
    val busy: Boolean,
    val error: String?,
    val canAsk: Boolean,
)
