/*
 * Abstract base for submit outcomes, extended by Accepted and AlreadyAccepted.
 */
package app.relay.network;

public abstract class SubmitResult {

    /*
     * Submit outcome holding one long expiresAt, with value equality on that field.
     */
    public static final class Accepted extends SubmitResult {
        public final long expiresAt;

        public Accepted(long expiresAt) {
            this.expiresAt = expiresAt;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Accepted)) return false;
            Accepted that = (Accepted) o;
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

    /*
     * Submit outcome with no fields, shared through INSTANCE.
     */
    public static final class AlreadyAccepted extends SubmitResult {
        public static final AlreadyAccepted INSTANCE = new AlreadyAccepted();

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AlreadyAccepted)) return false;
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
}
