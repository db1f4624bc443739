/*
 * Stateless V2 attempt-ended effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$AttemptEnded implements ProtectedV2Effect {
    public static final ProtectedV2Effect$AttemptEnded INSTANCE = new ProtectedV2Effect$AttemptEnded();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedV2Effect$AttemptEnded;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because every instance is equal, which keeps hashCode
        // consistent with equals.
        return -2135735027;
    }

    @Override
    public final String toString() {
        return "AttemptEnded";
    }
}
