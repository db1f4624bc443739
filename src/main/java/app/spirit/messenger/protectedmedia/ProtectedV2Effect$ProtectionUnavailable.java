/*
 * Immutable V2 effect holding an UnavailableKind from the spiritmode package; equality and hashing
 * depend only on that kind.
 */
package app.spirit.messenger.protectedmedia;

import app.spirit.messenger.spiritmode.UnavailableKind;

public final class ProtectedV2Effect$ProtectionUnavailable implements ProtectedV2Effect {
    public final UnavailableKind kind;

    public ProtectedV2Effect$ProtectionUnavailable(UnavailableKind kind) {
        this.kind = kind;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The kind is compared by reference (==), so two instances are equal exactly when they
        // hold the same UnavailableKind value, and hashCode delegates to that kind.
        return (obj instanceof ProtectedV2Effect$ProtectionUnavailable) && this.kind == ((ProtectedV2Effect$ProtectionUnavailable) obj).kind;
    }

    @Override
    public final int hashCode() {
        return this.kind.hashCode();
    }

    @Override
    public final String toString() {
        return "ProtectionUnavailable(kind=" + this.kind + ")";
    }
}
