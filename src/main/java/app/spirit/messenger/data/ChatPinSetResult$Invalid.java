/*
 * Stateless result with one shared INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinSetResult$Invalid implements ChatPinSetResult {

    public static final ChatPinSetResult$Invalid INSTANCE = new ChatPinSetResult$Invalid();

    @Override
    public final boolean equals(Object o) {
        // Equality is by class alone, so every instance matches INSTANCE and all of them share
        // this fixed hash code.
        return this == o || o instanceof ChatPinSetResult$Invalid;
    }

    @Override
    public final int hashCode() {
        return 832323364;
    }

    @Override
    public final String toString() {
        return "Invalid";
    }
}
