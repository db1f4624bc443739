/*
 * Holds a service group as an immutable id and name pair, equal to another only when both strings
 * match, with a hash built from both.
 */
package app.spirit.ui.screens.services;

public final class ServiceGroupUi {
    public final String id;
    public final String name;

    public ServiceGroupUi(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceGroupUi)) return false;
        ServiceGroupUi that = (ServiceGroupUi) o;
        // Neither string may be null, since both are dereferenced.
        return id.equals(that.id) && name.equals(that.name);
    }

    @Override
    public final int hashCode() {
        return id.hashCode() * 31 + name.hashCode();
    }

    @Override
    public final String toString() {
        return "ServiceGroupUi(id=" + id + ", name=" + name + ")";
    }
}
