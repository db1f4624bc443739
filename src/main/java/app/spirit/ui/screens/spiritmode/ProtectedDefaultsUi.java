/*
 * A stateless value whose fixed defaults appear only in toString. Every instance equals every
 * other and all share one hash.
 */
package app.spirit.ui.screens.spiritmode;

/** Viewing defaults: one viewer, ten seconds, one view. */
public final class ProtectedDefaultsUi {
    @Override
    public final String toString() {
        return "ProtectedDefaultsUi(viewers=1, seconds=10, views=1)";
    }

    @Override
    public final int hashCode() {
        // Folds 1, 10 and 1 in field order into a constant, consistent with equals treating all
        // instances alike.
        return (Integer.hashCode(1) * 31 + Integer.hashCode(10)) * 31 + Integer.hashCode(1);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProtectedDefaultsUi)) return false;
        return true;
    }
}
