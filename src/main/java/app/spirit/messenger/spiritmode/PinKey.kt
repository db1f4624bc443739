package app.spirit.messenger.spiritmode

/**
 * Reads the PIN key of the active Spirit Mode PIN epoch on each call, or null when no epoch is
 * active (the runtime's providers read it from SpiritModeRuntime.pinEpoch).
 */
typealias PinKey = () -> Any?
