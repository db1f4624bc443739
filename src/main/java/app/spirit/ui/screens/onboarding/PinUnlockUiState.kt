/*
 * State of the PIN unlock screen; unlike the other onboarding states, it has no defaults.
 */
package app.spirit.ui.screens.onboarding

/**
 * Every field must be supplied, including the nullable ones.
 */
data class PinUnlockUiState(
    val pin: String,
    val error: String?,
    val waitText: String?,
    val busy: Boolean,
    val biometricAction: String?,
    val biometricNote: String?,
) {
    // Keeps the PIN out of logs.
    override fun toString(): String = "PinUnlockUiState(redacted)"
}
