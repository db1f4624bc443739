/*
 * Immutable block entry of an ed25519 string, a username and a long at, equal only when all three
 * match.
 */
package app.relay.storage;

public final class BlockedIdentity {
    public final String ed25519;
    public final String username;
    public final long at;

    /**
     * The constructor takes at first, which differs from the field order, and both strings must be
     * non-null because equals and hashCode call methods on them.
     */
    public BlockedIdentity(long at, String ed25519, String username) {
        this.ed25519 = ed25519;
        this.username = username;
        this.at = at;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockedIdentity)) return false;
        BlockedIdentity that = (BlockedIdentity) o;
        if (!ed25519.equals(that.ed25519)) return false;
        if (!username.equals(that.username)) return false;
        return at == that.at;
    }

    @Override
    public int hashCode() {
        int h = ed25519.hashCode();
        h = 31 * h + username.hashCode();
        h = 31 * h + Long.hashCode(at);
        return h;
    }

    @Override
    public String toString() {
        return "BlockedIdentity(ed25519=" + ed25519 + ", username=" + username + ", at=" + at + ")";
    }
}
