/*
 * Read-only view of an inbound envelope: body, claimed sender curve25519 key, id, and whether it
 * sets up a session.
 */
package app.relay.crypto.native_;

public interface InboundEnvelopeInterface {
    Companion COMPANION = Companion.$$INSTANCE;

    String body();

    String claimedSenderCurve25519();

    String id();

    boolean isSessionSetup();

    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
}
