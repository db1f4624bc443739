/*
 * Checked exception that keeps the HTTP status so callers can branch on it.
 */
package app.relay.network;

/** A non-2xx relay response. */
public final class RelayException extends Exception {
    public final int status;

    public RelayException(int status, String body) {
        super("relay error " + status + " " + body);
        this.status = status;
    }
}
