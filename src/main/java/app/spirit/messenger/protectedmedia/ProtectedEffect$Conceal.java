/*
 * Immutable effect holding the ConcealReason for a conceal; equality and hashing depend only on
 * that reason.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$Conceal extends ProtectedEffect {
    public final ConcealReason reason;

    public ProtectedEffect$Conceal(ConcealReason reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The reason is compared by reference (==), so two instances are equal exactly when they
        // hold the same ConcealReason value.
        return (obj instanceof ProtectedEffect$Conceal) && this.reason == ((ProtectedEffect$Conceal) obj).reason;
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Conceal(reason=" + this.reason + ")";
    }
}
