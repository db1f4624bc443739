/*
 * Stateless outcome with one shared INSTANCE.
 */
package app.spirit.messenger.data;

public final class BiometricPromptOutcome$Cancelled implements BiometricPromptOutcome {
    public static final BiometricPromptOutcome$Cancelled INSTANCE = new BiometricPromptOutcome$Cancelled();

    @Override
    public final boolean equals(Object o) {
        // Any instance of this class is equal to any other, so a separately created object still
        // matches INSTANCE and hashes to the same constant.
        return this == o || o instanceof BiometricPromptOutcome$Cancelled;
    }

    @Override
    public final int hashCode() {
        return -1681698190;
    }

    @Override
    public final String toString() {
        return "Cancelled";
    }
}
