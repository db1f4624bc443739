/*
 * Stateless breach effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedEffect$Breach extends ProtectedEffect {
    public static final ProtectedEffect$Breach INSTANCE = new ProtectedEffect$Breach();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedEffect$Breach;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because all instances are equal, which keeps hashCode
        // consistent with equals.
        return 1640911949;
    }

    @Override
    public final String toString() {
        return "Breach";
    }
}
