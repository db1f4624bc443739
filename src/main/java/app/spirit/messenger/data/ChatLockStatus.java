/*
 * Immutable snapshot of a locked count and three flags, compared and hashed over all four fields.
 */
package app.spirit.messenger.data;

public final class ChatLockStatus {
    public final boolean hasPin; public final boolean hidden; public final int lockedCount; public final boolean open;

    /**
     * Parameter order puts lockedCount first, unlike the field order, so positional callers must
     * follow this signature and not the field list.
     */
    public ChatLockStatus(int lockedCount, boolean hasPin, boolean hidden, boolean open) {
        this.hasPin = hasPin;
        this.hidden = hidden;
        this.lockedCount = lockedCount;
        this.open = open;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChatLockStatus)) return false;
        ChatLockStatus that = (ChatLockStatus) o;
        // Equal only when the count and all three flags match.
        return this.hasPin == that.hasPin && this.hidden == that.hidden
                && this.lockedCount == that.lockedCount && this.open == that.open;
    }

    @Override
    public final int hashCode() {
        int result = Boolean.hashCode(this.hasPin);
        result = 31 * result + Boolean.hashCode(this.hidden);
        result = 31 * result + Integer.hashCode(this.lockedCount);
        // Hash order is hasPin, hidden, lockedCount, open, each step multiplying by 31; any field
        // added to equals must be added here too.
        result = 31 * result + Boolean.hashCode(this.open);
        return result;
    }

    @Override
    public final String toString() {
        // Prints fields in declaration order, not in constructor order.
        return "ChatLockStatus(hasPin=" + this.hasPin + ", hidden=" + this.hidden + ", lockedCount="
                + this.lockedCount + ", open=" + this.open + ")";
    }

}
