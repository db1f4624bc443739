/*
 * Result carrying one waitMs duration; two waits are equal only when they hold the same value.
 */
package app.spirit.messenger.data;

public final class ChatPinResult$Wait implements ChatPinResult {

    public final long waitMs;

    public ChatPinResult$Wait(long waitMs) {
        this.waitMs = waitMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatPinResult$Wait)) return false;
        ChatPinResult$Wait that = (ChatPinResult$Wait) o;
        return this.waitMs == that.waitMs;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so for example waitMs 1000 hashes to 1000.
        return Long.hashCode(this.waitMs);
    }

    @Override
    public final String toString() {
        return "Wait(waitMs=" + this.waitMs + ")";
    }
}
