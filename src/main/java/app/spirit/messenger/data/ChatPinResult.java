/*
 * Marker interface with no methods, implemented by Ok, Wrong, Wait, NoLock, Damaged and Destroyed.
 */
package app.spirit.messenger.data;

public interface ChatPinResult {
}
