/*
 * Common type of the Available and Unavailable push wakeup values.
 */
package app.spirit.messenger.notify;

public interface PushWakeupProvider$Availability {
}
