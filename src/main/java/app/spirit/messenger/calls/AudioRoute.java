/*
 * Three output routes a call's audio can use: handset, speaker or Bluetooth.
 */
package app.spirit.messenger.calls;

/**
 * The audio output surface of a call.
 */
public enum AudioRoute {
    Phone,
    Speaker,
    Bluetooth
}
