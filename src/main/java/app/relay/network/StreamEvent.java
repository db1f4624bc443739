/*
 * Common type for stream events, and parse, which reads one relay WebSocket frame:
 * {"type":"pending","marker":…,"ring":…}, {"type":"message","id":…,"body":…} or
 * {"type":"acked","id":…}. Another type gives null.
 */
package app.relay.network;

import app.relay.crypto.ReceivedEnvelope;

public interface StreamEvent {

    static StreamEvent parse(String frame) {
        switch (Json.string(frame, "type")) {
            case "pending":
                return new Pending(Json.string(frame, "marker"), frame.contains("\"ring\":true"));
            case "message":
                return new Message(ReceivedEnvelope.fromWire(Json.string(frame, "id"), Json.string(frame, "body")));
            case "acked":
                return new Acked(Json.string(frame, "id"));
            default:
                return null;
        }
    }

    /*
     * Stream event that carries only a string id.
     */
    public static final class Acked implements StreamEvent {
        public final String id;

        public Acked(String id) {
            this.id = id;
        }
    }

    /*
     * Stream event wrapping one received envelope, whose toString hides it so that logging the event
     * shows no content.
     */
    public static final class Message implements StreamEvent {
        public final ReceivedEnvelope envelope;

        public Message(ReceivedEnvelope envelope) {
            this.envelope = envelope;
        }

        @Override
        public String toString() {
            return "StreamEvent.Message(redacted)";
        }
    }

    /*
     * Stream event with the same marker and ring fields as PendingState, but no pending flag.
     */
    public static final class Pending implements StreamEvent {
        public final String marker;
        public final boolean ring;

        public Pending(String marker, boolean ring) {
            this.marker = marker;
            this.ring = ring;
        }
    }
}
