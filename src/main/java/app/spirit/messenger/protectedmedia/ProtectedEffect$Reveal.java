/*
 * Stateless reveal effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$Reveal extends ProtectedEffect {
    public static final ProtectedEffect$Reveal INSTANCE = new ProtectedEffect$Reveal();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedEffect$Reveal;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because all instances are equal, which keeps hashCode
        // consistent with equals.
        return 2087482825;
    }

    @Override
    public final String toString() {
        return "Reveal";
    }
}
