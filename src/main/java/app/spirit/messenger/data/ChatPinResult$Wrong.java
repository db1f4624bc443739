/*
 * Result carrying a waitMs duration together with an attemptsLeft count, compared and hashed on
 * both.
 */
package app.spirit.messenger.data;

public final class ChatPinResult$Wrong implements ChatPinResult {

    public final long waitMs;
    public final int attemptsLeft;

    public ChatPinResult$Wrong(long waitMs, int attemptsLeft) {
        this.waitMs = waitMs;
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatPinResult$Wrong)) return false;
        ChatPinResult$Wrong that = (ChatPinResult$Wrong) o;
        // Both values must match; equal counts with different waits are not equal.
        return this.waitMs == that.waitMs && this.attemptsLeft == that.attemptsLeft;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.waitMs);
        // Starts from the waitMs hash and adds attemptsLeft after multiplying by 31; for example
        // waitMs 0 with attemptsLeft 3 gives 31 times 0 plus 3, which is 3.
        result = 31 * result + Integer.hashCode(this.attemptsLeft);
        return result;
    }

    @Override
    public final String toString() {
        return "Wrong(waitMs=" + this.waitMs + ", attemptsLeft=" + this.attemptsLeft + ")";
    }
}
