/*
 * Immutable V2 effect holding the BreachReason for a breach; equality and hashing depend only on
 * that reason.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$Breach implements ProtectedV2Effect {
    public final BreachReason reason;

    public ProtectedV2Effect$Breach(BreachReason reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The reason is compared by reference (==), so two instances are equal exactly when they
        // hold the same BreachReason value.
        return (obj instanceof ProtectedV2Effect$Breach) && this.reason == ((ProtectedV2Effect$Breach) obj).reason;
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Breach(reason=" + this.reason + ")";
    }
}
