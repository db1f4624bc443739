/*
 * The outcome that wraps the manifest which qualifies as an update.
 */
package app.spirit.identity;

public final class UpdateManifest$Verdict$Update implements UpdateManifest$Verdict {
    public final UpdateManifest manifest;

    public UpdateManifest$Verdict$Update(UpdateManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UpdateManifest$Verdict$Update)) {
            return false;
        }
        // Two Update verdicts match only if they hold the very same manifest object. Separately
        // built manifests with identical fields differ.
        return this.manifest == ((UpdateManifest$Verdict$Update) other).manifest;
    }

    @Override
    public final int hashCode() {
        return this.manifest.hashCode();
    }

    @Override
    public final String toString() {
        return "Update(manifest=" + this.manifest + ")";
    }
}
