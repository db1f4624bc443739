package app.spirit.messenger.spiritmode

import javax.crypto.Cipher

/** What a biometric prompt for Spirit Mode or protected media came back with. */
sealed class SpiritAuthResult {
    /** The prompt succeeded and unlocked [cipher] for one use. */
    class Authorised(val cipher: Cipher) : SpiritAuthResult()

    /** The prompt failed, or succeeded without a cipher. */
    data object Failed : SpiritAuthResult()

    /** The person dismissed the prompt. */
    data object Cancelled : SpiritAuthResult()

    /** Biometrics can't be used now ([UnavailableKind.Temporary]) or on this device at all. */
    class Unavailable(@JvmField val kind: UnavailableKind) : SpiritAuthResult()
}
