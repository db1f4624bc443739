/*
 * Immutable pair of a response status and the raw body text.
 */
package app.spirit.identity;

public final class IdentityResponse {
    public final int status;
    public final String body;

    public IdentityResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
