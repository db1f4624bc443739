/*
 * Read-only view of an outbound envelope, giving its body and id as strings.
 */
package app.relay.crypto.native_;

public interface OutboundEnvelopeInterface {
    Companion COMPANION = Companion.$$INSTANCE;

    String body();

    String id();

    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
}
