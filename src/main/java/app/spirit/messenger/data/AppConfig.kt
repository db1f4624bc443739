package app.spirit.messenger.data

/**
 * Deployment configuration: service endpoints and their SPKI pins.
 */
data class AppConfig(
    val registrationCode: String? = null,
    val backupUrl: String? = null,
    val verifyUrl: String? = null,
    val phoneTicketSpki: String? = null,
    val inviteTicketSpki: String? = null,
    val attachmentsUrl: String? = null,
    val walletUrl: String? = null,
    val payoutsUrl: String? = null,
    val walletKeylistSpki: String? = null,
    val wakeupUrl: String? = null,
    val fcm: FcmProject? = null,
    val marketUrl: String? = null,
    val marketRootKey: String? = null,
    val marketAudience: String? = null,
    val avatarUrl: String? = null,
    val avatarEnrollSpki: String? = null,
    val callsUrl: String? = null,
    val callTokenSpki: String? = null,
    val galleryUrl: String? = null,
    val galleryEnrollSpki: String? = null,
    val relayUrl: String = "https://messages-host.example",
    val identityUrl: String = "https://accounts-host.example",
) {
    /**
     * Keeps [registrationCode] out of the string form.
     */
    override fun toString(): String =
        "AppConfig(relayUrl=$relayUrl, identityUrl=$identityUrl, " +
            "backupUrl=$backupUrl, verifyUrl=$verifyUrl, registrationCode=redacted)"
}
