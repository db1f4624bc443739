/*
 * Stateless outcome kept as the single shared INSTANCE.
 */
package app.spirit.messenger.data;

public final class BiometricPromptOutcome$Failed implements BiometricPromptOutcome {
    public static final BiometricPromptOutcome$Failed INSTANCE = new BiometricPromptOutcome$Failed();

    @Override
    public final boolean equals(Object o) {
        // Matches every object of this class, so hashCode returns a fixed constant and toString a
        // fixed name to stay consistent with it.
        return this == o || o instanceof BiometricPromptOutcome$Failed;
    }

    @Override
    public final int hashCode() {
        return 530310844;
    }

    @Override
    public final String toString() {
        return "Failed";
    }
}
