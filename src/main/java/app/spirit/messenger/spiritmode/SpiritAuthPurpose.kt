package app.spirit.messenger.spiritmode

/**
 * Why a biometric prompt is shown: the prompt texts of AndroidXSpiritAuthenticator follow the
 * first three; the set-up-again flow asks once for Spirit Mode and once for protected media.
 */
enum class SpiritAuthPurpose { ENROLL, RECOVER, UNLOCK, SpiritMode, ProtectedMedia }
