/*
 * Immutable effect holding visibleMs as a long; equality and hashing use only that field.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$SaveVisible extends ProtectedEffect {
    public final long visibleMs;

    public ProtectedEffect$SaveVisible(long visibleMs) {
        this.visibleMs = visibleMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ProtectedEffect$SaveVisible) && this.visibleMs == ((ProtectedEffect$SaveVisible) obj).visibleMs;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so a small value such as 5000 hashes to
        // 5000.
        return Long.hashCode(this.visibleMs);
    }

    @Override
    public final String toString() {
        return "SaveVisible(visibleMs=" + this.visibleMs + ")";
    }
}
