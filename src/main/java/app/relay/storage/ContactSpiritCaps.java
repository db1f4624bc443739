/*
 * Immutable value of an int level and two flags, spirit and protectedView, compared and hashed
 * over all three.
 */
package app.relay.storage;

public final class ContactSpiritCaps {
    public final int level;
    public final boolean spirit;
    public final boolean protectedView;

    /**
     * The argument order matches the field order: level, spirit, protectedView.
     */
    public ContactSpiritCaps(int level, boolean spirit, boolean protectedView) {
        this.level = level;
        this.spirit = spirit;
        this.protectedView = protectedView;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactSpiritCaps)) return false;
        ContactSpiritCaps that = (ContactSpiritCaps) o;
        if (level != that.level) return false;
        if (spirit != that.spirit) return false;
        return protectedView == that.protectedView;
    }

    @Override
    public int hashCode() {
        // Example: ContactSpiritCaps(2, true, false) hashes to (2*31+1231)*31+1237 = 41320, using
        // 1231 for true and 1237 for false.
        int h = Integer.hashCode(level);
        h = 31 * h + Boolean.hashCode(spirit);
        h = 31 * h + Boolean.hashCode(protectedView);
        return h;
    }

    @Override
    public String toString() {
        return "ContactSpiritCaps(level=" + level + ", spirit=" + spirit + ", protectedView=" + protectedView + ")";
    }
}
