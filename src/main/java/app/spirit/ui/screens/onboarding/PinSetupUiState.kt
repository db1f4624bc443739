/*
 * State of a PIN setup screen, which runs through numbered stages starting at 1 with an empty PIN.
 */
package app.spirit.ui.screens.onboarding

/**
 * wipeAfterTen defaults to true, and the other flags default to false.
 */
data class PinSetupUiState(
    val purpose: PinPurpose,
    val stage: Int = 1,
    val pin: String = "",
    val error: String? = null,
    val wipeAfterTen: Boolean = true,
    val submitting: Boolean = false,
    val progress: String? = null,
    val slow: Boolean = false,
) {
    // Keeps the PIN out of logs.
    override fun toString(): String = "PinSetupUiState($purpose, stage=$stage, redacted)"
}
