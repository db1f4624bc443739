/*
 * Single-flag value that is compared and hashed only by its boolean.
 */
package app.spirit.ui.screens.conversation;

/** Whether a privacy request is on. */
public final class PrivacyRequestUi {
    public final boolean on;

    public PrivacyRequestUi(boolean on) {
        this.on = on;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PrivacyRequestUi)) {
            return false;
        }
        PrivacyRequestUi that = (PrivacyRequestUi) obj;
        // The reference check above is only a shortcut; any two instances with the same flag are
        // equal.
        if (on != that.on) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Gives 1231 when on and 1237 when off, so exactly two hash values ever occur.
        return Boolean.hashCode(on);
    }

    @Override
    public final java.lang.String toString() {
        return "PrivacyRequestUi(on=" + on + ")";
    }
}
