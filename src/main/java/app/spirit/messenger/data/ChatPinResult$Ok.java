/*
 * Stateless result with one shared INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinResult$Ok implements ChatPinResult {

    public static final ChatPinResult$Ok INSTANCE = new ChatPinResult$Ok();

    @Override
    public final boolean equals(Object o) {
        // Compares by class only, so every instance equals INSTANCE and hashes to the same
        // constant value.
        return this == o || o instanceof ChatPinResult$Ok;
    }

    @Override
    public final int hashCode() {
        return -1755771255;
    }

    @Override
    public final String toString() {
        return "Ok";
    }
}
