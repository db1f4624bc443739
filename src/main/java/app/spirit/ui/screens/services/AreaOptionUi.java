/*
 * Immutable id and name pair with field-wise equality, so two options with the same id but
 * different names count as different.
 */
package app.spirit.ui.screens.services;

/**
 * One selectable area: an id and a display name, for the editor's area picker.
 */
public final class AreaOptionUi {
    public final String id;
    public final String name;

    public AreaOptionUi(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AreaOptionUi)) return false;
        AreaOptionUi that = (AreaOptionUi) o;
        // Both fields of this option are dereferenced, so a null id or name here throws instead of
        // returning false.
        return id.equals(that.id) && name.equals(that.name);
    }

    @Override public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override public String toString() {
        return "AreaOptionUi(id=" + id + ", name=" + name + ")";
    }
}
