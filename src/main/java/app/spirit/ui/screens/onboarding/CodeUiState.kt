/*
 * Holds verification code entry: the delivery method, the WhatsApp sender, the typed code, a
 * checking flag, an error and whether a fresh code is needed.
 */
package app.spirit.ui.screens.onboarding

/**
 * Verification code entry. [code] is kept out of [toString].
 */
data class CodeUiState(
    val method: VerifyMethod = VerifyMethod.WhatsApp,
    val whatsappSender: String? = null,
    val code: String = "",
    val checking: Boolean = false,
    val error: String? = null,
    val needsNewCode: Boolean = false,
) {
    override fun toString(): String = "CodeUiState($method, code redacted)"
}
