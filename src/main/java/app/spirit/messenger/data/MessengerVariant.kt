/*
 * Messenger calls the Spirit Mode set-up makes: readying this phone's Spirit Mode records in the
 * keyring and recording what this phone now offers.
 */
package app.spirit.messenger.data

import app.relay.storage.SpiritKeyring

/**
 * Creates whatever Spirit Mode records this phone still lacks, in the order the keyring needs
 * them: the recovery identity (wrapped under the PIN key and the backup key [recoveryKek]), the
 * Spirit Mode record, then the protected-media vault. Records that exist are kept.
 */
fun Messenger.ensureSpiritPhoneReady(pinKey: ByteArray, recoveryKek: ByteArray?) {
    val access = spiritAccess ?: throw IllegalStateException("Spirit Mode isn't available on this account")
    val ring = access.keyring.invoke() as SpiritKeyring
    synchronized(ring) {
        if (!ring.recoveryExists()) {
            ring.createRecovery(pinKey, recoveryKek ?: throw IllegalStateException("the backup key is needed"))
        }
        if (!ring.spiritModeExists()) ring.setUpSpiritMode(1, pinKey)
        if (!ring.vaultExists()) ring.createVault()
    }
}

/** Saves and shares this phone's Spirit Mode capability flags. */
suspend fun Messenger.recordOwnCapability(
    fullHistoryOnSpirit: Boolean,
    hasDeviceKey: Boolean,
    hasRecoveryKeyEnvelope: Boolean,
) {
    work { saveOwnCapabilities(spirit = fullHistoryOnSpirit && hasDeviceKey, protectedView = hasDeviceKey, permanentlyUnavailable = false) }
}
