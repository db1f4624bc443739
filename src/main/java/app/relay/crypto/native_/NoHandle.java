/*
 * Stateless singleton marker with a private constructor; INSTANCE is the only value.
 */
package app.relay.crypto.native_;

public final class NoHandle {
    public static final NoHandle INSTANCE = new NoHandle();

    private NoHandle() {
    }
}
