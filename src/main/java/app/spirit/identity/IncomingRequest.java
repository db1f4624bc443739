/*
 * Immutable view of another user's connection request. It holds their local id, username, and
 * ed25519 and curve25519 keys, plus the session handle and the outbound mailbox a reply is sent
 * through.
 */
package app.spirit.identity;

import app.relay.crypto.SessionHandle;
import app.relay.network.OutboundMailbox;

/**
 * A connection request from another user, with its session and reply mailbox.
 */
public final class IncomingRequest {
    public final String localId;
    public final String username;
    public final String ed25519;
    public final String curve25519;
    public final SessionHandle session;
    public final OutboundMailbox replyTo;

    public IncomingRequest(
            String localId,
            String username,
            String ed25519,
            String curve25519,
            SessionHandle session,
            OutboundMailbox replyTo) {
        this.localId = localId;
        this.username = username;
        this.ed25519 = ed25519;
        this.curve25519 = curve25519;
        this.session = session;
        this.replyTo = replyTo;
    }

    @Override
    public final String toString() {
      // Only the username is printed; keys, session and reply mailbox are left out.
      return "IncomingRequest(@" + this.username + ")";
    }
}
