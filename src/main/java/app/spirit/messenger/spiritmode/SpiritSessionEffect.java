package app.spirit.messenger.spiritmode;

/**
 * Side effects requested by the session state machine.
 */
public interface SpiritSessionEffect {
    /*
     * Value effect carrying the SpiritConcealReason that end recorded; end puts it first in every list
     * it returns.
     */
    final class Conceal implements SpiritSessionEffect {
        public final SpiritConcealReason reason;

        public Conceal(final SpiritConcealReason reason) {
            super();
            this.reason = reason;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Conceal)) {
                return false;
            }
            final Conceal conceal = (Conceal) o;
            // Equality rests only on the reason, so two Conceal effects with the same reason are
            // interchangeable.
            return this.reason == conceal.reason;
        }

        @Override
        public final int hashCode() {
            // Throws NullPointerException when reason is null.
            return this.reason.hashCode();
        }

        @Override
        public final String toString() {
            return "Conceal(reason=" + this.reason + ")";
        }
    }

    /*
     * Stateless singleton effect that end adds to every list it returns, right after Conceal.
     */
    final class DropKeys implements SpiritSessionEffect {
        public static final DropKeys INSTANCE;

        static {
            INSTANCE = new DropKeys();
        }

        @Override
        public final boolean equals(final Object o) {
            // Any DropKeys instance equals INSTANCE, which matches the constant hash code.
            return this == o || o instanceof DropKeys;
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

    /*
     * Stateless singleton effect without a payload. Equality goes by class, so any NeedPin instance
     * compares equal to INSTANCE and shares its constant hash code.
     */
    final class NeedPin implements SpiritSessionEffect {
        public static final NeedPin INSTANCE;

        static {
            INSTANCE = new NeedPin();
        }

        @Override
        public final boolean equals(final Object o) {
            return this == o || o instanceof NeedPin;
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

    /*
     * Stateless singleton effect without a payload. Any Reveal instance equals INSTANCE because
     * equality checks only the class, and its hash code is constant.
     */
    final class Reveal implements SpiritSessionEffect {
        public static final Reveal INSTANCE;

        static {
            INSTANCE = new Reveal();
        }

        @Override
        public final boolean equals(final Object o) {
            return this == o || o instanceof Reveal;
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

    /*
     * Stateless singleton effect that onAuthResult returns alone after an authorised result. Equality
     * checks only the class, so any instance equals INSTANCE.
     */
    final class StartMonitoring implements SpiritSessionEffect {
        public static final StartMonitoring INSTANCE;

        static {
            INSTANCE = new StartMonitoring();
        }

        @Override
        public final boolean equals(final Object o) {
            return this == o || o instanceof StartMonitoring;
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

    /*
     * Stateless singleton effect that end appends only when the session was being watched before it
     * ended. Equality checks only the class, so any instance equals INSTANCE.
     */
    final class StopMonitoring implements SpiritSessionEffect {
        public static final StopMonitoring INSTANCE;

        static {
            INSTANCE = new StopMonitoring();
        }

        @Override
        public final boolean equals(final Object o) {
            return this == o || o instanceof StopMonitoring;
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
}
