/*
 * Two-flag value whose equality compares both booleans and whose hash combines them.
 */
package app.spirit.ui.screens.conversation;

/** State of the chat lock row: whether the chat is locked and whether a PIN is set. */
public final class ChatLockRowUi {
    public final boolean locked;
    public final boolean hasPin;

    public ChatLockRowUi(boolean locked, boolean hasPin) {
        this.locked = locked;
        this.hasPin = hasPin;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ChatLockRowUi)) return false;
        ChatLockRowUi that = (ChatLockRowUi) obj;
        // Both fields are primitives, so unlike the string-based values there is no null case.
        if (locked != that.locked) return false;
        return hasPin == that.hasPin;
    }

    @Override
    public final int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so locked=true, hasPin=false
        // hashes to 1231*31+1237 = 39398.
        int result = Boolean.hashCode(locked);
        result = result * 31 + Boolean.hashCode(hasPin);
        return result;
    }

    @Override
    public final java.lang.String toString() {
        return "ChatLockRowUi(locked=" + locked + ", hasPin=" + hasPin + ")";
    }
}
