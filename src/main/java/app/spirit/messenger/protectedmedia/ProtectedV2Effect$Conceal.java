/*
 * Stateless V2 conceal effect shared through INSTANCE; any two instances compare equal.
 */
package app.spirit.messenger.protectedmedia;

public final class ProtectedV2Effect$Conceal implements ProtectedV2Effect {
    public static final ProtectedV2Effect$Conceal INSTANCE = new ProtectedV2Effect$Conceal();

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof ProtectedV2Effect$Conceal;
    }

    @Override
    public final int hashCode() {
        // The hash is a fixed constant because all instances are equal, which keeps hashCode
        // consistent with equals.
        return -1255587985;
    }

    @Override
    public final String toString() {
        return "Conceal";
    }
}
