/*
 * Stateless result with one shared INSTANCE and no fields.
 */
package app.spirit.messenger.data;

public final class ChatPinSetResult$SameAsAppPin implements ChatPinSetResult {

    public static final ChatPinSetResult$SameAsAppPin INSTANCE = new ChatPinSetResult$SameAsAppPin();

    @Override
    public final boolean equals(Object o) {
        // Any instance equals any other of this class, so every copy hashes to the same constant
        // and prints the same fixed name.
        return this == o || o instanceof ChatPinSetResult$SameAsAppPin;
    }

    @Override
    public final int hashCode() {
        return 256004095;
    }

    @Override
    public final String toString() {
        return "SameAsAppPin";
    }
}
