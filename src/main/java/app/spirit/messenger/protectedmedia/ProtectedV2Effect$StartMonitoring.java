/*
 * Stateless V2 start-monitoring effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$StartMonitoring implements ProtectedV2Effect {
    public static final ProtectedV2Effect$StartMonitoring INSTANCE = new ProtectedV2Effect$StartMonitoring();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedV2Effect$StartMonitoring;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because every instance is equal, which keeps hashCode
        // consistent with equals.
        return 2094897450;
    }

    @Override
    public final String toString() {
        return "StartMonitoring";
    }
}
