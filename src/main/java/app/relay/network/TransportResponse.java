/*
 * Immutable pair of a numeric status and a raw response body.
 */
package app.relay.network;

public final class TransportResponse {
    public final int status;
    public final String body;

    public TransportResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
