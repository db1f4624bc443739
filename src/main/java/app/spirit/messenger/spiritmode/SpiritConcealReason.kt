package app.spirit.messenger.spiritmode

/** Why an open Spirit Mode session hid its content, as SpiritSecureSessionManager records it. */
enum class SpiritConcealReason {
    Uncertain, LeftChat, Focus, Departure, ExtraViewer, PossibleDevice, Timeout, DetectorFailure,
    Background, PinEpochEnded, KeyInvalidated,
}
