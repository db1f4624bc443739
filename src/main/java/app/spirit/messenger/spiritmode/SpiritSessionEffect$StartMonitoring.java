/*
 * Stateless singleton effect that onAuthResult returns alone after an authorised result. Equality
 * checks only the class, so any instance equals INSTANCE.
 */
package app.spirit.messenger.spiritmode;

public final class SpiritSessionEffect$StartMonitoring implements SpiritSessionEffect {
    public static final SpiritSessionEffect$StartMonitoring INSTANCE;

    static {
        INSTANCE = new SpiritSessionEffect$StartMonitoring();
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || o instanceof SpiritSessionEffect$StartMonitoring;
    }

    @Override
    public final int hashCode() {
        return 109725539;
    }

    @Override
    public final String toString() {
        return "StartMonitoring";
    }
}
