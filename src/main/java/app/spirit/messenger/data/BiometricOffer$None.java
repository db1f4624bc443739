/*
 * Stateless singleton reached through INSTANCE.
 */
package app.spirit.messenger.data;

public final class BiometricOffer$None {

    public static final BiometricOffer$None INSTANCE = new BiometricOffer$None();

    @Override
    public final boolean equals(Object o) {
        // Any object of this class counts as equal, which is why hashCode can return one fixed
        // constant.
        return this == o || o instanceof BiometricOffer$None;
    }

    @Override
    public final int hashCode() {
        return -307687383;
    }

    @Override
    public final String toString() {
        return "None";
    }
}
