/*
 * Immutable invite code with its expiry.
 */
package app.spirit.identity;

/**
 * An issued invite code and its expiry.
 */
public final class Invite {
    public final String code;
    public final long expiresAt;

    /**
     * Arguments come expiry first and then code, the reverse of the field order.
     */
    public Invite(long expiresAt, String code) {
        this.code = code;
        this.expiresAt = expiresAt;
    }

    @Override
    public final String toString() {
        // The code itself is never printed.
        return "Invite(redacted)";
    }
}
