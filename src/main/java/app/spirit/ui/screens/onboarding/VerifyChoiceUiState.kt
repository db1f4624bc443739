/*
 * Lists which verification choices are available on the screen.
 */
package app.spirit.ui.screens.onboarding

/**
 * Loading starts true, while every method flag starts false.
 */
data class VerifyChoiceUiState(
    val loading: Boolean = true,
    val whatsapp: Boolean = false,
    val whatsappSender: String? = null,
    val sms: Boolean = false,
    val invite: Boolean = false,
    val testBuild: Boolean = false,
)
