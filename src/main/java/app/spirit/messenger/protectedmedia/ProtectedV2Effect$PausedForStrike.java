/*
 * Immutable V2 effect holding a strikes count and a limit, both ints; equals and hashCode compare
 * both fields.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$PausedForStrike implements ProtectedV2Effect {
    public final int limit;
    public final int strikes;

    /**
     * Parameters come in the order strikes then limit, the reverse of the field declarations, so
     * positional callers must pass strikes first.
     */
    public ProtectedV2Effect$PausedForStrike(int strikes, int limit) {
        this.strikes = strikes;
        this.limit = limit;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtectedV2Effect$PausedForStrike)) {
            return false;
        }
        ProtectedV2Effect$PausedForStrike pausedForStrike = (ProtectedV2Effect$PausedForStrike) obj;
        return this.strikes == pausedForStrike.strikes && this.limit == pausedForStrike.limit;
    }

    @Override
    public final int hashCode() {
        // This uses the usual 31-multiplier combination: strikes 2 and limit 3 give 2*31+3 = 65.
        return (Integer.hashCode(this.strikes) * 31) + Integer.hashCode(this.limit);
    }

    @Override
    public final String toString() {
        return "PausedForStrike(strikes=" + this.strikes + ", limit=" + this.limit + ")";
    }
}
