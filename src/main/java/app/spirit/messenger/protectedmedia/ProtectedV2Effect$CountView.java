/*
 * Immutable V2 effect holding viewsUsed as an int; two instances are equal exactly when their
 * counts match.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$CountView implements ProtectedV2Effect {
    public final int viewsUsed;

    public ProtectedV2Effect$CountView(int viewsUsed) {
        this.viewsUsed = viewsUsed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ProtectedV2Effect$CountView) && this.viewsUsed == ((ProtectedV2Effect$CountView) obj).viewsUsed;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so CountView(2) hashes to 2, in line with
        // equality on viewsUsed.
        return Integer.hashCode(this.viewsUsed);
    }

    @Override
    public final String toString() {
        return "CountView(viewsUsed=" + this.viewsUsed + ")";
    }
}
