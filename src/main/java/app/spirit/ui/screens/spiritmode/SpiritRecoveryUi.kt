package app.spirit.ui.screens.spiritmode

/** State of the Spirit Mode recovery flow: a recovery PIN, then an account password. */
data class SpiritRecoveryUi(
    val step: SpiritRecoveryStep = SpiritRecoveryStep.Explain,
    val pin: String = "",
    val password: String = "",
    val error: String? = null,
    val busy: Boolean = false,
    val confirmingAgain: Boolean = false,
)
