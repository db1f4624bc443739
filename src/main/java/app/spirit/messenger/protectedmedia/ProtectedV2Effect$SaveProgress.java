/*
 * Immutable V2 effect holding a strikes count and a visibleMs duration; both fields take part in
 * equals and hashCode.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$SaveProgress implements ProtectedV2Effect {
    public final int strikes;
    public final long visibleMs;

    public ProtectedV2Effect$SaveProgress(int strikes, long visibleMs) {
        this.strikes = strikes;
        this.visibleMs = visibleMs;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtectedV2Effect$SaveProgress)) {
            return false;
        }
        ProtectedV2Effect$SaveProgress saveProgress = (ProtectedV2Effect$SaveProgress) obj;
        return this.strikes == saveProgress.strikes && this.visibleMs == saveProgress.visibleMs;
    }

    @Override
    public final int hashCode() {
        // This combines the int and long hashes with multiplier 31: strikes 1 and visibleMs 5000
        // give 1*31+5000 = 5031, since Long.hashCode of a value below 2^32 is the value itself.
        return (Integer.hashCode(this.strikes) * 31) + Long.hashCode(this.visibleMs);
    }

    @Override
    public final String toString() {
        return "SaveProgress(strikes=" + this.strikes + ", visibleMs=" + this.visibleMs + ")";
    }
}
