/*
 * Stateless singleton effect without a payload. Equality goes by class, so any NeedPin instance
 * compares equal to INSTANCE and shares its constant hash code.
 */
package app.spirit.messenger.spiritmode;

public final class SpiritSessionEffect$NeedPin implements SpiritSessionEffect {
    public static final SpiritSessionEffect$NeedPin INSTANCE;

    static {
        INSTANCE = new SpiritSessionEffect$NeedPin();
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || o instanceof SpiritSessionEffect$NeedPin;
    }

    @Override
    public final int hashCode() {
        return 517316408;
    }

    @Override
    public final String toString() {
        return "NeedPin";
    }
}
