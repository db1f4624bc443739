/*
 * Holds the phone-number screen's state and decides whether a code may be sent.
 */
package app.spirit.ui.screens.onboarding

data class PhoneNumberUiState(
    val method: VerifyMethod = VerifyMethod.WhatsApp,
    val phone: String = "+233",
    val whatsappSender: String? = null,
    val sending: Boolean = false,
    val error: String? = null,
) {
    /**
     * Only digits count, so "+" and spaces are ignored: the default "+233" has 3 digits, while
     * "+233 24 123" has 8 and enables sending unless a send is running.
     */
    val canSend: Boolean
        get() = !sending && phone.count { it.isDigit() } >= 8

    // Keeps the phone number out of logs.
    override fun toString(): String = "PhoneNumberUiState($method, number redacted)"
}
