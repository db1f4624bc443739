/*
 * Stateless singleton effect that end adds to every list it returns, right after Conceal.
 */
package app.spirit.messenger.spiritmode;

public final class SpiritSessionEffect$DropKeys implements SpiritSessionEffect {
    public static final SpiritSessionEffect$DropKeys INSTANCE;

    static {
        INSTANCE = new SpiritSessionEffect$DropKeys();
    }

    @Override
    public final boolean equals(final Object o) {
        // Any DropKeys instance equals INSTANCE, which matches the constant hash code.
        return this == o || o instanceof SpiritSessionEffect$DropKeys;
    }

    @Override
    public final int hashCode() {
        return 1853539978;
    }

    @Override
    public final String toString() {
        return "DropKeys";
    }
}
