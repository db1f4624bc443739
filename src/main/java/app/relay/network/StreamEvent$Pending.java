/*
 * Stream event with the same marker and ring fields as PendingState, but no pending flag.
 */
package app.relay.network;

public final class StreamEvent$Pending implements StreamEvent {
    public final String marker;
    public final boolean ring;

    public StreamEvent$Pending(String marker, boolean ring) {
        this.marker = marker;
        this.ring = ring;
    }
}
