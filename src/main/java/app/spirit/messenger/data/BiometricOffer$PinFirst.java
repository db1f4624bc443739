/*
 * Wraps a single BiometricPolicy.PinReason, and equality and hashing depend on that reason alone.
 */
package app.spirit.messenger.data;

import app.relay.storage.BiometricPolicy;

public final class BiometricOffer$PinFirst {
    public final BiometricPolicy.PinReason reason;

    public BiometricOffer$PinFirst(BiometricPolicy.PinReason reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BiometricOffer$PinFirst)) return false;
        BiometricOffer$PinFirst that = (BiometricOffer$PinFirst) o;
        // Compares the two reasons by reference with ==, not by calling equals.
        return this.reason == that.reason;
    }

    @Override
    public final int hashCode() {
        // Calls hashCode on reason, so hashing needs a non-null reason even though the constructor
        // accepts any value.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "PinFirst(reason=" + this.reason + ")";
    }
}
