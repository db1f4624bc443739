/*
 * Stateless outcome with one shared INSTANCE and no fields.
 */
package app.spirit.messenger.data;

public final class BiometricPromptOutcome$Succeeded implements BiometricPromptOutcome {
    public static final BiometricPromptOutcome$Succeeded INSTANCE = new BiometricPromptOutcome$Succeeded();

    @Override
    public final boolean equals(Object o) {
        // Equality is by class alone, so every instance equals INSTANCE; the fixed hash keeps
        // hash-based collections consistent with that.
        return this == o || o instanceof BiometricPromptOutcome$Succeeded;
    }

    @Override
    public final int hashCode() {
        return -1212552318;
    }

    @Override
    public final String toString() {
        return "Succeeded";
    }
}
