/*
 * Stateless result reached through INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinSetResult$AlreadySet implements ChatPinSetResult {

    public static final ChatPinSetResult$AlreadySet INSTANCE = new ChatPinSetResult$AlreadySet();

    @Override
    public final boolean equals(Object o) {
        // Any object of this class equals any other, so the one constant hash and fixed name keep
        // hashing consistent with equals.
        return this == o || o instanceof ChatPinSetResult$AlreadySet;
    }

    @Override
    public final int hashCode() {
        return -1948869475;
    }

    @Override
    public final String toString() {
        return "AlreadySet";
    }
}
