/*
 * Immutable V2 effect holding a single delete flag, so equals yields exactly two distinct effects.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$ViewEnded implements ProtectedV2Effect {
    public final boolean delete;

    public ProtectedV2Effect$ViewEnded(boolean delete) {
        this.delete = delete;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ProtectedV2Effect$ViewEnded) && this.delete == ((ProtectedV2Effect$ViewEnded) obj).delete;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the two values hash
        // differently.
        return Boolean.hashCode(this.delete);
    }

    @Override
    public final String toString() {
        return "ViewEnded(delete=" + this.delete + ")";
    }
}
