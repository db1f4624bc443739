/*
 * The biometric unlock policy's types: the guard record of the last PIN entry, and the reason a
 * PIN is asked for instead of biometrics.
 */
package app.relay.storage;

public final class BiometricPolicy {
    private BiometricPolicy() {
    }

    /*
     * Enum of four constants: NoRecord, Restarted, Expired and Failed.
     */
    /** Why the Pin gate is required. */
    public enum PinReason {
        NoRecord,
        Restarted,
        Expired,
        Failed
    }

    /*
     * Immutable record of an int bootCount, a long pinAt and a pinRequired flag, with value equality
     * over all three fields.
     */
    public static final class Record {
        public final int bootCount;
        public final long pinAt;
        public final boolean pinRequired;

        public Record(int bootCount, long pinAt, boolean pinRequired) {
            this.bootCount = bootCount;
            this.pinAt = pinAt;
            this.pinRequired = pinRequired;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Record)) return false;
            Record that = (Record) o;
            // Fields are compared in declaration order, and any single difference makes two records
            // unequal.
            if (bootCount != that.bootCount) return false;
            if (pinAt != that.pinAt) return false;
            return pinRequired == that.pinRequired;
        }

        @Override
        public int hashCode() {
            // Each field is folded in with multiplier 31; for example Record(1, 0, false) gives 1,
            // then 31*1+0 = 31, then 31*31+1237 = 2198.
            int h = Integer.hashCode(bootCount);
            h = 31 * h + Long.hashCode(pinAt);
            h = 31 * h + Boolean.hashCode(pinRequired);
            return h;
        }

        @Override
        public String toString() {
            return "Record(bootCount=" + bootCount + ", pinAt=" + pinAt + ", pinRequired=" + pinRequired + ")";
        }
    }
}
