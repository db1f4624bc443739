/*
 * Submit outcome with no fields, shared through INSTANCE.
 */
package app.relay.network;

public final class SubmitResult$AlreadyAccepted extends SubmitResult {
    public static final SubmitResult$AlreadyAccepted INSTANCE = new SubmitResult$AlreadyAccepted();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SubmitResult$AlreadyAccepted)) return false;
        // Every instance equals every other, so a fixed hashCode keeps equals and hashCode
        // consistent.
        return true;
    }

    @Override
    public int hashCode() {
        return -1908784784;
    }

    @Override
    public String toString() {
        return "AlreadyAccepted";
    }
}
