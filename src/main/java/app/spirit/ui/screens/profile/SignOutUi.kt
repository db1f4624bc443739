/*
 * Sign-out flow state: the current step, typed PIN, PIN error, busy flag and a general error.
 */
package app.spirit.ui.screens.profile

data class SignOutUi(
    val step: SignOutStep,
    val pin: String = "",
    val pinError: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
)
