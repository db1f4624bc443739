/*
 * Immutable effect holding the AttemptEnd reason an attempt ended with; equality and hashing
 * depend only on that reason.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$AttemptEnded extends ProtectedEffect {
    public final AttemptEnd reason;

    public ProtectedEffect$AttemptEnded(AttemptEnd reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The reason is compared by reference (==), so two instances are equal exactly when they
        // hold the same AttemptEnd value.
        return (obj instanceof ProtectedEffect$AttemptEnded) && this.reason == ((ProtectedEffect$AttemptEnded) obj).reason;
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "AttemptEnded(reason=" + this.reason + ")";
    }
}
