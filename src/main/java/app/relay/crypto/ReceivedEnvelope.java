/*
 * Holds one native inbound envelope, and its string form shows only the envelope's id.
 */
package app.relay.crypto;

import app.relay.crypto.native_.InboundEnvelope;

/// Wrapper around a native inbound envelope handle.
public final class ReceivedEnvelope {

    public final InboundEnvelope native_;

    public ReceivedEnvelope(InboundEnvelope native_) {
        this.native_ = native_;
    }

    @Override
    public final String toString() {
        return "ReceivedEnvelope(id=" + native_.id() + ")";
    }
}
