/*
 * Submit outcome holding one long expiresAt, with value equality on that field.
 */
package app.relay.network;

public final class SubmitResult$Accepted extends SubmitResult {
    public final long expiresAt;

    public SubmitResult$Accepted(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubmitResult$Accepted)) return false;
        SubmitResult$Accepted that = (SubmitResult$Accepted) o;
        // Two results with the same expiresAt are equal whatever their identity, and hashCode is
        // derived from that same field.
        return expiresAt == that.expiresAt;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(expiresAt);
    }

    @Override
    public String toString() {
        return "Accepted(expiresAt=" + expiresAt + ")";
    }
}
