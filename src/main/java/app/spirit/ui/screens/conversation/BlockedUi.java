/*
 * Value pair of id and username; equality and hash use both fields, so two instances match by
 * content.
 */
package app.spirit.ui.screens.conversation;

/** A blocked contact: id and username. */
public final class BlockedUi {
    public final java.lang.String id;
    public final java.lang.String username;

    public BlockedUi(java.lang.String id, java.lang.String username) {
        this.id = id;
        this.username = username;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof BlockedUi) {
            BlockedUi that = (BlockedUi) obj;
            // Both fields are dereferenced, so a null id or username throws NullPointerException
            // here and in hashCode.
            if (id.equals(that.id) && username.equals(that.username)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the id's hash plus the username's hash, so swapping the two strings
        // usually changes it.
        int result = id.hashCode();
        return (result * 31) + username.hashCode();
    }

    @Override
    public final java.lang.String toString() {
        return "BlockedUi(id=" + id + ", username=" + username + ")";
    }
}
