/*
 * Marker interface with no methods, implemented by Cancelled, Failed and Succeeded.
 */
package app.spirit.messenger.data;

public interface BiometricPromptOutcome {
    /*
     * Stateless outcome with one shared INSTANCE.
     */
    final class Cancelled implements BiometricPromptOutcome {
        public static final Cancelled INSTANCE = new Cancelled();

        @Override
        public final boolean equals(Object o) {
            // Any instance of this class is equal to any other, so a separately created object still
            // matches INSTANCE and hashes to the same constant.
            return this == o || o instanceof Cancelled;
        }

        @Override
        public final int hashCode() {
            return -1681698190;
        }

        @Override
        public final String toString() {
            return "Cancelled";
        }
    }

    /*
     * Stateless outcome kept as the single shared INSTANCE.
     */
    final class Failed implements BiometricPromptOutcome {
        public static final Failed INSTANCE = new Failed();

        @Override
        public final boolean equals(Object o) {
            // Matches every object of this class, so hashCode returns a fixed constant and toString a
            // fixed name to stay consistent with it.
            return this == o || o instanceof Failed;
        }

        @Override
        public final int hashCode() {
            return 530310844;
        }

        @Override
        public final String toString() {
            return "Failed";
        }
    }

    /*
     * Stateless outcome with one shared INSTANCE and no fields.
     */
    final class Succeeded implements BiometricPromptOutcome {
        public static final Succeeded INSTANCE = new Succeeded();

        @Override
        public final boolean equals(Object o) {
            // Equality is by class alone, so every instance equals INSTANCE; the fixed hash keeps
            // hash-based collections consistent with that.
            return this == o || o instanceof Succeeded;
        }

        @Override
        public final int hashCode() {
            return -1212552318;
        }

        @Override
        public final String toString() {
            return "Succeeded";
        }
    }
}
