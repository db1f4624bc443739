/*
 * Stateless stop-camera effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$StopCamera extends ProtectedEffect {
    public static final ProtectedEffect$StopCamera INSTANCE = new ProtectedEffect$StopCamera();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedEffect$StopCamera;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because all instances are equal, which keeps hashCode
        // consistent with equals.
        return -1045865021;
    }

    @Override
    public final String toString() {
        return "StopCamera";
    }
}
