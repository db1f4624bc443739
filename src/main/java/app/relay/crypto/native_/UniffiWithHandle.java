/*
 * Stateless singleton with no members beyond its INSTANCE field.
 */
package app.relay.crypto.native_;

public final class UniffiWithHandle {
    public static final UniffiWithHandle INSTANCE = new UniffiWithHandle();

    private UniffiWithHandle() {
    }
}
