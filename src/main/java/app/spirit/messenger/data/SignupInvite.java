/*
 * A value pair of invite text and remaining uses, equal when both match; the hash is the text's
 * hash times 31 plus remaining, and toString hides the text.
 */
package app.spirit.messenger.data;

/** A signup invite and how many of its uses remain. */
public final class SignupInvite {
    public final String text;
    public final int remaining;

    public SignupInvite(String text, int remaining) {
        this.text = text;
        this.remaining = remaining;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SignupInvite)) return false;
        SignupInvite that = (SignupInvite) other;
        return this.text.equals(that.text) && this.remaining == that.remaining;
    }

    @Override
    public int hashCode() {
        // Integer.hashCode returns the value itself, so text hash h with 3 remaining gives h*31+3,
        // with overflow wrapping silently.
        return text.hashCode() * 31 + Integer.hashCode(remaining);
    }

    /** Leaves the invite text out. */
    @Override
    public String toString() {
        return "SignupInvite(redacted, remaining=" + remaining + ")";
    }
}
