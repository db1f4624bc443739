/*
 * Stateless singleton effect that end appends only when the session was being watched before it
 * ended. Equality checks only the class, so any instance equals INSTANCE.
 */
package app.spirit.messenger.spiritmode;

public final class SpiritSessionEffect$StopMonitoring implements SpiritSessionEffect {
    public static final SpiritSessionEffect$StopMonitoring INSTANCE;

    static {
        INSTANCE = new SpiritSessionEffect$StopMonitoring();
    }

    @Override
    public final boolean equals(final Object o) {
        return this == o || o instanceof SpiritSessionEffect$StopMonitoring;
    }

    @Override
    public final int hashCode() {
        return -775499343;
    }

    @Override
    public final String toString() {
        return "StopMonitoring";
    }
}
