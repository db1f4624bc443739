/*
 * Value pairing an id with a username, equal only when both strings match.
 */
package app.spirit.messenger.data;

public final class BlockedSummary {
    public final String id;
    public final String username;

    public BlockedSummary(String id, String username) {
        this.id = id;
        this.username = username;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockedSummary)) return false;
        BlockedSummary that = (BlockedSummary) o;
        // Calls equals on this object's fields, so id and username must be non-null here or this
        // throws.
        return this.id.equals(that.id) && this.username.equals(that.username);
    }

    @Override
    public final int hashCode() {
        int result = this.id.hashCode();
        // Combines id then username with multiplier 31, the same fields equals compares; it too
        // reads both, so null fields throw.
        result = 31 * result + this.username.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "BlockedSummary(id=" + this.id + ", username=" + this.username + ")";
    }
}
