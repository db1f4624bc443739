/*
 * Holds one activity row's id, title and detail strings with value equality. Rows are equal when
 * all three strings are equal, and hashCode combines the same three with the 31 multiplier.
 */
package app.spirit.ui.screens.wallet;

/** One row of wallet activity for display. */
public final class WalletActivityUi {
    public final String id;
    public final String title;
    public final String detail;

    public WalletActivityUi(String id, String title, String detail) {
        this.id = id; this.title = title; this.detail = detail;
    }

    /**
     * equals and hashCode call methods on every field, so all three must be non-null.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WalletActivityUi)) return false;
        WalletActivityUi r = (WalletActivityUi) o;
        return id.equals(r.id) && title.equals(r.title) && detail.equals(r.detail);
    }

    @Override public int hashCode() {
        return (id.hashCode() * 31 + title.hashCode()) * 31 + detail.hashCode();
    }

    @Override public String toString() {
        return "WalletActivityUi(id=" + id + ", title=" + title + ", detail=" + detail + ")";
    }
}
