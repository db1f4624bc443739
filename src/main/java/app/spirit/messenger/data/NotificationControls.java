/*
 * Empty marker interface; it declares no members and carries only its type.
 */
package app.spirit.messenger.data;

public interface NotificationControls {}
