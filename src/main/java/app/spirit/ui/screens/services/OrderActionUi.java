/*
 * Holds one order action as an immutable value whose equality and hash cover all three fields, so
 * two instances built from the same id, label and flag compare equal and hash alike.
 */
package app.spirit.ui.screens.services;

/**
 * One action offered on an order: `id` identifies it, `label` is what the
 * user sees, `primary` marks the main one.
 */
public final class OrderActionUi {
    public final String id;
    public final String label;
    public final boolean primary;

    public OrderActionUi(String id, String label, boolean primary) {
        this.id = id;
        this.label = label;
        this.primary = primary;
    }

    /**
     * Both id and label are dereferenced here, so neither may be null or this throws
     * NullPointerException.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderActionUi)) return false;
        OrderActionUi that = (OrderActionUi) o;
        return id.equals(that.id)
                && label.equals(that.label)
                && primary == that.primary;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with the usual 31 multiplier in declaration order, covering exactly the
        // fields equals compares.
        int result = id.hashCode();
        result = result * 31 + label.hashCode();
        result = result * 31 + Boolean.hashCode(primary);
        return result;
    }

    @Override
    public final String toString() {
        return "OrderActionUi(id=" + id
                + ", label=" + label
                + ", primary=" + primary
                + ")";
    }
}
