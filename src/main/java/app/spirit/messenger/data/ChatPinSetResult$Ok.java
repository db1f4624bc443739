/*
 * Stateless result kept as the single INSTANCE.
 */
package app.spirit.messenger.data;

public final class ChatPinSetResult$Ok implements ChatPinSetResult {

    public static final ChatPinSetResult$Ok INSTANCE = new ChatPinSetResult$Ok();

    @Override
    public final boolean equals(Object o) {
        // Matches any object of this class, which lets hashCode return one constant while still
        // honouring the equals contract.
        return this == o || o instanceof ChatPinSetResult$Ok;
    }

    @Override
    public final int hashCode() {
        return -1443268465;
    }

    @Override
    public final String toString() {
        return "Ok";
    }
}
