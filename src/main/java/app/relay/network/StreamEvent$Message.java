/*
 * Stream event wrapping one received envelope, whose toString hides it so that logging the event
 * shows no content.
 */
package app.relay.network;

import app.relay.crypto.ReceivedEnvelope;

public final class StreamEvent$Message implements StreamEvent {
    public final ReceivedEnvelope envelope;

    public StreamEvent$Message(ReceivedEnvelope envelope) {
        this.envelope = envelope;
    }

    @Override
    public String toString() {
        return "StreamEvent.Message(redacted)";
    }
}
