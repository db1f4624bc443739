package app.spirit.ui.screens.spiritmode

/** State of the Spirit Mode set-up flow. */
data class SpiritSetUpUi(
    val step: SpiritSetUpStep = SpiritSetUpStep.Intro,
    val pin: String = "",
    val password: String = "",
    val error: String? = null,
    val busy: Boolean = false,
)
