/*
 * Stateless result kept as the single INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinResult$NoLock implements ChatPinResult {

    public static final ChatPinResult$NoLock INSTANCE = new ChatPinResult$NoLock();

    @Override
    public final boolean equals(Object o) {
        // Any instance of this class equals any other, so returning one constant hash satisfies
        // the equals and hashCode contract.
        return this == o || o instanceof ChatPinResult$NoLock;
    }

    @Override
    public final int hashCode() {
        return 240410809;
    }

    @Override
    public final String toString() {
        return "NoLock";
    }
}
