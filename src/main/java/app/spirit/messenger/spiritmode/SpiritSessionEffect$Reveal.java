/*
 * Stateless singleton effect without a payload. Any Reveal instance equals INSTANCE because
 * equality checks only the class, and its hash code is constant.
 */
package app.spirit.messenger.spiritmode;

public final class SpiritSessionEffect$Reveal implements SpiritSessionEffect {
    public static final SpiritSessionEffect$Reveal INSTANCE;

    static {
        INSTANCE = new SpiritSessionEffect$Reveal();
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || o instanceof SpiritSessionEffect$Reveal;
    }

    @Override
    public final int hashCode() {
        return -422477164;
    }

    @Override
    public final String toString() {
        return "Reveal";
    }
}
