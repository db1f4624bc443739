/*
 * Immutable effect holding two flags, final_ and delete; equals and hashCode compare both.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$ViewEnded extends ProtectedEffect {
    public final boolean delete;
    public final boolean final_;

    /**
     * Arguments come in the order final_ then delete, the reverse of the field declarations, so
     * positional callers must pass final_ first.
     */
    public ProtectedEffect$ViewEnded(boolean final_, boolean delete) {
        this.final_ = final_;
        this.delete = delete;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtectedEffect$ViewEnded)) {
            return false;
        }
        ProtectedEffect$ViewEnded viewEnded = (ProtectedEffect$ViewEnded) obj;
        return this.final_ == viewEnded.final_ && this.delete == viewEnded.delete;
    }

    @Override
    public final int hashCode() {
        // This uses the usual 31-multiplier combination: final true and delete false give
        // 1231*31+1237 = 39398.
        return (Boolean.hashCode(this.final_) * 31) + Boolean.hashCode(this.delete);
    }

    @Override
    public final String toString() {
        return "ViewEnded(final=" + this.final_ + ", delete=" + this.delete + ")";
    }
}
