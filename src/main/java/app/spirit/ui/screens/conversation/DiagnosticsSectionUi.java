/*
 * Value of a title plus its rows; equality and hash defer to the title string and the rows list,
 * so two sections match when their lists hold equal rows in the same order.
 */
package app.spirit.ui.screens.conversation;

/** One diagnostics section: a title and its rows. */
public final class DiagnosticsSectionUi {
    public final java.lang.String title;

    public final java.util.List rows;

    public DiagnosticsSectionUi(java.lang.String title, java.util.List rows) {
        this.title = title;
        this.rows = rows;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DiagnosticsSectionUi) {
                DiagnosticsSectionUi that = (DiagnosticsSectionUi) obj;
                // A null title or rows list throws NullPointerException here and in hashCode.
                if (title.equals(that.title) && rows.equals(that.rows)) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the title's hash plus the list's hash, so reordering the rows
        // usually changes it.
        return (title.hashCode() * 31) + rows.hashCode();
    }

    @Override
    public final java.lang.String toString() {
        return "DiagnosticsSectionUi(title=" + title + ", rows=" + rows + ")";
    }
}
