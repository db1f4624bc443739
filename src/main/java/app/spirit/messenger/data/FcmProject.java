/*
 * Stateless class whose instances all compare equal, share one constant hash and print the same
 * fixed text.
 */
package app.spirit.messenger.data;

public final class FcmProject {

    @Override
    public final boolean equals(Object other) {
        return (this == other) || (other instanceof FcmProject);
    }

    @Override
    public final int hashCode() {
        return 1849577404;
    }

    @Override
    public final String toString() {
        return "FcmProject(YOUR_FCM_PROJECT_ID)";
    }
}
