/*
 * Stateless result with one shared INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinResult$Destroyed implements ChatPinResult {

    public static final ChatPinResult$Destroyed INSTANCE = new ChatPinResult$Destroyed();

    @Override
    public final boolean equals(Object o) {
        // Equality by class alone: every instance matches INSTANCE, and all of them share the one
        // fixed hash and name.
        return this == o || o instanceof ChatPinResult$Destroyed;
    }

    @Override
    public final int hashCode() {
        return -870455092;
    }

    @Override
    public final String toString() {
        return "Destroyed";
    }
}
