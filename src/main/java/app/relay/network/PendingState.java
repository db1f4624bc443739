/*
 * Immutable value of a pending flag, a ring flag and a marker, compared field by field.
 */
package app.relay.network;

public final class PendingState {
    public final boolean pending;
    public final String marker;
    public final boolean ring;

    /**
     * Arguments come as pending, ring, marker, which differs from the field order, and swapping
     * the two booleans still compiles.
     */
    public PendingState(boolean pending, boolean ring, String marker) {
        this.pending = pending;
        this.marker = marker;
        this.ring = ring;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PendingState)) return false;
        PendingState that = (PendingState) o;
        // marker must be non-null, because equals and hashCode both call methods on it.
        return pending == that.pending && marker.equals(that.marker) && ring == that.ring;
    }

    @Override
    public int hashCode() {
        int h = Boolean.hashCode(pending);
        h = 31 * h + marker.hashCode();
        h = 31 * h + Boolean.hashCode(ring);
        return h;
    }

    @Override
    public String toString() {
        return "PendingState(pending=" + pending + ", marker=" + marker + ", ring=" + ring + ")";
    }
}
