/*
 * Checked exception carrying only a message, for a damaged chat lock.
 */
package app.relay.storage;

public final class ChatLockDamagedException extends Exception {
    public ChatLockDamagedException(String message) { super(message); }
}
