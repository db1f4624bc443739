/*
 * Marker interface with no methods, implemented by Ok, Wrong, Wait, NoLock, Damaged and Destroyed.
 */
package app.spirit.messenger.data;

public interface ChatPinResult {
    // The results as the Kotlin callers name them (ChatPinResult.Ok, ChatPinResult.Wait(ms) ...).
    ChatPinResult$Ok Ok = ChatPinResult$Ok.INSTANCE;
    ChatPinResult$NoLock NoLock = ChatPinResult$NoLock.INSTANCE;
    ChatPinResult$Damaged Damaged = ChatPinResult$Damaged.INSTANCE;
    ChatPinResult$Destroyed Destroyed = ChatPinResult$Destroyed.INSTANCE;

    static ChatPinResult$Wait Wait(long waitMs) { return new ChatPinResult$Wait(waitMs); }

    static ChatPinResult$Wrong Wrong(long waitMs, int attemptsLeft) { return new ChatPinResult$Wrong(waitMs, attemptsLeft); }
}
