/*
 * One outcome of a manifest check that carries a textual reason; two Refused values are equal when
 * their reasons are equal strings.
 */
package app.spirit.identity;

public final class UpdateManifest$Verdict$Refused implements UpdateManifest$Verdict {
    public final String reason;

    public UpdateManifest$Verdict$Refused(String reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateManifest$Verdict$Refused)) {
            return false;
        }
        // Both equals and hashCode read reason, so it must not be null.
        return this.reason.equals(((UpdateManifest$Verdict$Refused) other).reason);
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Refused(reason=" + this.reason + ")";
    }
}
