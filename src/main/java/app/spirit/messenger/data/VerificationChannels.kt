package app.spirit.messenger.data

/**
 * The ways a phone can be verified at sign-up: the channels the verify service runs, and
 * whether an invite ticket can stand in for a code (the build carries an invite-ticket pin).
 */
data class VerificationChannels(
    val whatsapp: Boolean,
    val whatsappSender: String?,
    val sms: Boolean,
    val invite: Boolean,
    val test: Boolean,
)
