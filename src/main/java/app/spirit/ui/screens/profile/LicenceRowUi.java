/*
 * Immutable value holding a licence row's key and two display strings, compared field by field so
 * a list can tell rows apart and skip unchanged ones.
 */
package app.spirit.ui.screens.profile;

/**
 * One row on the licences page: a licence-bearing component the app bundles, as the UI
 * shows it.
 *
 * <p>{@link #id} is a stable key for the list; {@link #name} and {@link #detail} are display
 * strings. Value semantics: equal fields, equal row.
 */
public final class LicenceRowUi {
    public final String id;
    public final String name;
    public final String detail;

    public LicenceRowUi(String id, String name, String detail) {
        this.id = id;
        this.name = name;
        this.detail = detail;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LicenceRowUi)) return false;
        LicenceRowUi that = (LicenceRowUi) o;
        // This row's own fields are dereferenced, so a row built with a null id, name or detail
        // throws NullPointerException here; null fields on the other row just compare unequal.
        return id.equals(that.id) && name.equals(that.name) && detail.equals(that.detail);
    }

    @Override public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + detail.hashCode();
        return result;
    }

    @Override public String toString() {
        return "LicenceRowUi(id=" + id + ", name=" + name + ", detail=" + detail + ")";
    }
}
