package app.spirit.ui.screens.onboarding

/**
 * The invite code field.
 */
data class InviteUiState(
    /** The raw text as typed. */
    val text: String = "",
    /** Inline feedback below the field, or null. */
    val error: String? = null,
) {
    /** Redacted: the code never reaches logs. */
    override fun toString(): String = "InviteUiState(redacted)"
}
