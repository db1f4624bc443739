/*
 * Operations on a ticket blinding: the blinded message, exported state, and finalize, which turns
 * a blind signature into bytes.
 */
package app.relay.crypto.native_;

public interface TicketBlindingInterface {
    Companion COMPANION = Companion.$$INSTANCE;

    byte[] blindedMessage();

    byte[] exportState();

    byte[] finalize(byte[] blindSignature);

    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
}
