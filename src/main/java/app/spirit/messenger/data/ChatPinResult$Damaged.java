/*
 * Stateless result shared through INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinResult$Damaged implements ChatPinResult {

    public static final ChatPinResult$Damaged INSTANCE = new ChatPinResult$Damaged();

    @Override
    public final boolean equals(Object o) {
        // Any object of this class is equal to any other, so the constant hash stays consistent
        // with equals.
        return this == o || o instanceof ChatPinResult$Damaged;
    }

    @Override
    public final int hashCode() {
        return -1793046968;
    }

    @Override
    public final String toString() {
        return "Damaged";
    }
}
