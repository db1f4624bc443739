/*
 * Immutable value pairing an invite code with its expiry, compared and hashed by both fields.
 */
package app.spirit.messenger.data;

/**
 * An invite code and the time it expires.
 */
public final class InviteInfo {

    public final String code;
    public final long expiresAt;

    /**
     * Takes the expiry first and the code second, the reverse of the field order. The code must be
     * non-null because equals and hashCode call methods on it.
     */
    public InviteInfo(long expiresAt, String code) {
        this.code = code;
        this.expiresAt = expiresAt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InviteInfo)) return false;
        InviteInfo that = (InviteInfo) o;
        return code.equals(that.code) && expiresAt == that.expiresAt;
    }

    @Override
    public int hashCode() {
        // Folds the code and then the expiry with the usual 31 multiplier, so equal invites always
        // hash alike.
        int result = code.hashCode();
        result = 31 * result + Long.hashCode(expiresAt);
        return result;
    }

    @Override
    public String toString() {
        return "InviteInfo(code=" + code + ", expiresAt=" + expiresAt + ")";
    }
}
