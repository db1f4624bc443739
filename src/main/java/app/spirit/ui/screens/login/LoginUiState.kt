/*
 * Holds login form input, a submitting flag, and error messages for each field and the whole form.
 */
package app.spirit.ui.screens.login

data class LoginUiState(
    val username: String,
    val password: String,
    val isSubmitting: Boolean,
    val usernameError: String?,
    val passwordError: String?,
    val formError: String?,
)
