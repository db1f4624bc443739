/*
 * Immutable effect holding viewsUsed as an int; two instances are equal exactly when their counts
 * match.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$CountView extends ProtectedEffect {
    public final int viewsUsed;

    public ProtectedEffect$CountView(int viewsUsed) {
        this.viewsUsed = viewsUsed;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ProtectedEffect$CountView) && this.viewsUsed == ((ProtectedEffect$CountView) obj).viewsUsed;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the value itself, so CountView(3) hashes to 3, in line with
        // equality on viewsUsed.
        return Integer.hashCode(this.viewsUsed);
    }

    @Override
    public final String toString() {
        return "CountView(viewsUsed=" + this.viewsUsed + ")";
    }
}
