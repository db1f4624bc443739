/*
 * Immutable effect holding a single on flag, so equals yields exactly two distinct effects.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$SecondStage extends ProtectedEffect {
    public final boolean on;

    public ProtectedEffect$SecondStage(boolean on) {
        this.on = on;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return (obj instanceof ProtectedEffect$SecondStage) && this.on == ((ProtectedEffect$SecondStage) obj).on;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so the two values hash
        // differently.
        return Boolean.hashCode(this.on);
    }

    @Override
    public final String toString() {
        return "SecondStage(on=" + this.on + ")";
    }
}
