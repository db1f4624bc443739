package app.spirit.ui.screens.onboarding

/**
 * Choose a new backup password: enter, confirm, live strength. [askCurrent] adds the
 * current-password challenge; [pin] holds the PIN to show; [saved] shows a quiet
 * confirmation. [title] overrides the default heading.
 */
data class BackupPasswordUiState(
    val password: String = "",
    val confirm: String = "",
    val strength: PasswordStrength = PasswordStrength.TooShort,
    val error: String? = null,
    val confirmingSkip: Boolean = false,
    /** True when opened from the profile. */
    val fromProfile: Boolean = false,
    val submitting: Boolean = false,
    val askCurrent: Boolean = false,
    val current: String = "",
    val pin: String? = null,
    val pinError: String? = null,
    val saved: Boolean = false,
    /** Screen heading override; null keeps the default. */
    val title: String? = null,
) {
    /** Redacted: password fields and PIN never reach logs. */
    override fun toString(): String = "BackupPasswordUiState(redacted)"
}
