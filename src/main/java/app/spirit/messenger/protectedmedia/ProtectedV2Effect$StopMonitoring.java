/*
 * Stateless V2 stop-monitoring effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$StopMonitoring implements ProtectedV2Effect {
    public static final ProtectedV2Effect$StopMonitoring INSTANCE = new ProtectedV2Effect$StopMonitoring();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedV2Effect$StopMonitoring;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because every instance is equal, which keeps hashCode
        // consistent with equals.
        return 812559114;
    }

    @Override
    public final String toString() {
        return "StopMonitoring";
    }
}
