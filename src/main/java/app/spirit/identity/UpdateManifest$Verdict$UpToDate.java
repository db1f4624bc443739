/*
 * The outcome that wraps the manifest which was checked, when no update applies.
 */
package app.spirit.identity;

public final class UpdateManifest$Verdict$UpToDate implements UpdateManifest$Verdict {
    public final UpdateManifest manifest;

    public UpdateManifest$Verdict$UpToDate(UpdateManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateManifest$Verdict$UpToDate)) {
            return false;
        }
        // Equality is by identity of the held manifest, not by its fields. hashCode stays
        // consistent with this because UpdateManifest keeps the default hashCode.
        return this.manifest == ((UpdateManifest$Verdict$UpToDate) other).manifest;
    }

    @Override
    public final int hashCode() {
        return this.manifest.hashCode();
    }

    @Override
    public final String toString() {
        return "UpToDate(manifest=" + this.manifest + ")";
    }
}
