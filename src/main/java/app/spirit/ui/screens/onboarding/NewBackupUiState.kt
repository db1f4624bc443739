/*
 * Immutable snapshot of the new-backup onboarding screen, holding the current step, its flags, and
 * the PIN and password fields; as a data class, each change is a copy.
 */
package app.spirit.ui.screens.onboarding

/**
 * Defaults start at the Explain step with no PIN and every flag false.
 */
data class NewBackupUiState(
    val step: NewBackupStep = NewBackupStep.Explain,
    val spiritMoves: Boolean = false,
    val spiritLost: Boolean = false,
    val pin: String? = null,
    val pinError: String? = null,
    val busy: Boolean = false,
    val password: BackupPasswordUiState = BackupPasswordUiState(),
    val spiritSetUpAgain: Boolean = false,
    val spiritNext: Boolean = false,
    val turningOn: Boolean = false,
) {
    // Keeps the PIN and password state out of logs.
    override fun toString(): String = "NewBackupUiState($step, redacted)"
}
