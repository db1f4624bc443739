/*
 * The market's signed bundles (catalogue, policy) as the app takes them: a checked bundle's
 * sequence, expiry and data, and the verdict of checking one.
 */
package app.spirit.identity;

import java.util.Map;

public final class MarketBundles {
    private MarketBundles() {
    }

    /*
     * Holds a market bundle's sequence number, expiresMs value and data map, all set once by the
     * constructor.
     */
    public static final class Bundle {
        public final long sequence;
        public final long expiresMs;
        public final Map data;

        public Bundle(String kind, String id, long sequence, long expiresMs, Map data) {
            this.sequence = sequence;
            this.expiresMs = expiresMs;
            this.data = data;
        }
    }

    /** The outcome of checking a market bundle: {@code Ok} or {@code Refused}. */
    public interface Verdict {
        /*
         * Successful verdict wrapping the bundle that passed checking.
         */
        final class Ok implements Verdict {
            public final Bundle bundle;

            public Ok(Bundle bundle) {
                this.bundle = bundle;
            }

            @Override
            public final boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Ok)) return false;
                Ok that = (Ok) other;
                // Compares by reference, so two Ok values are equal only when they wrap the same Bundle
                // object. Bundle defines no equals, so hashing its identity stays consistent.
                return this.bundle == that.bundle;
            }

            @Override
            public final int hashCode() {
                return this.bundle.hashCode();
            }

            @Override
            public final String toString() {
                return "Ok(bundle=" + this.bundle + ")";
            }
        }

        /*
         * Failed verdict carrying the text reason the bundle was refused.
         */
        final class Refused implements Verdict {
            public final String reason;

            public Refused(String reason) {
                this.reason = reason;
            }

            @Override
            public final boolean equals(Object other) {
                if (this == other) return true;
                if (!(other instanceof Refused)) return false;
                Refused that = (Refused) other;
                // Refusals are equal when their reason strings match, and hashCode uses the same string,
                // so equal refusals hash alike. A null reason makes both throw.
                return this.reason.equals(that.reason);
            }

            @Override
            public final int hashCode() {
                return this.reason.hashCode();
            }

            @Override
            public final String toString() {
                return "Refused(reason=" + this.reason + ")";
            }
        }
    }
}
