/*
 * Marker interface with no methods, implemented by Ok, Invalid, AlreadySet and SameAsAppPin.
 */
package app.spirit.messenger.data;

public interface ChatPinSetResult {
}
