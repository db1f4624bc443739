/*
 * Stream event that carries only a string id.
 */
package app.relay.network;

public final class StreamEvent$Acked implements StreamEvent {
    public final String id;

    public StreamEvent$Acked(String id) {
        this.id = id;
    }
}
