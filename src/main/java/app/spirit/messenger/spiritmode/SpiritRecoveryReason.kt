package app.spirit.messenger.spiritmode

/** Why Spirit Mode needs recovering: the PIN factor was lost, or the device key was invalidated. */
enum class SpiritRecoveryReason { PinFactorLost, KeyInvalidated }
