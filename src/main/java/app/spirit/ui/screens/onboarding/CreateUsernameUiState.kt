/*
 * Holds a typed username with separate nullable slots for format and submission errors.
 */
package app.spirit.ui.screens.onboarding

data class CreateUsernameUiState(
    /** The raw input as typed. */
    val input: String,
    /** Inline validity error, or null when the format is acceptable. */
    val formatError: String?,
    /** Failure from the attempt to create it, or null. */
    val submitError: String?,
)
