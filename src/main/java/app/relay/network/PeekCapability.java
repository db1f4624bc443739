/*
 * Wraps a single capability token string.
 */
package app.relay.network;

/**
 * A validated capability token. `toString` redacts the credential.
 */
public final class PeekCapability {
    public final String token;

    public PeekCapability(String token) {
        this.token = token;
        // Throwing here means no caller ever gets an instance holding a malformed token.
        CapabilitiesKt.checkToken(token);
    }

    @Override
    public String toString() {
        return "PeekCapability(redacted)";
    }
}
