/*
 * Holds the callbacks of the user's listings screen. The four per-listing actions (edit, pause,
 * resume, archive) are typed as the general kotlin.Function, so one field can hold either a
 * no-argument callback or one that takes a String. Code that calls them must first cast to the
 * right arity. Two constructors fill the fields: one with Function0 versions of those four and one
 * with String-taking Function1 versions.
 */
package app.spirit.ui.screens.services;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MyListingsActions {
    /** Go back. */
    public final Function0<Unit> onBack;
    /** Open the new-listing editor. */
    public final Function0<Unit> onNew;
    public final Function0<Unit> onRequestCategory;
    public final Function0<Unit> onRules;
    /** Open the dashboard. */
    public final Function0<Unit> onDashboard;
    /**
     * Because the type is kotlin.Function, this field cannot be invoked directly; a caller has to
     * know which constructor built the object and cast to Function0 or Function1 before calling
     * it.
     */
    public final Function<Unit> onEdit;
    public final Function<Unit> onPause;
    public final Function<Unit> onResume;
    public final Function<Unit> onArchive;

    /**
     * All nine callbacks must be non-null; the checks come before any assignment, so a failure
     * names the parameter and builds nothing.
     */
    public MyListingsActions(Function0<Unit> onBack, Function0<Unit> onNew,
            Function0<Unit> onRequestCategory, Function0<Unit> onRules,
            Function0<Unit> onDashboard, Function0<Unit> onEdit, Function0<Unit> onPause,
            Function0<Unit> onResume, Function0<Unit> onArchive) {
        if (onBack == null) throw new NullPointerException("onBack");
        if (onNew == null) throw new NullPointerException("onNew");
        if (onRequestCategory == null) throw new NullPointerException("onRequestCategory");
        if (onRules == null) throw new NullPointerException("onRules");
        if (onDashboard == null) throw new NullPointerException("onDashboard");
        if (onEdit == null) throw new NullPointerException("onEdit");
        if (onPause == null) throw new NullPointerException("onPause");
        if (onResume == null) throw new NullPointerException("onResume");
        if (onArchive == null) throw new NullPointerException("onArchive");
        this.onBack = onBack;
        this.onNew = onNew;
        this.onRequestCategory = onRequestCategory;
        this.onRules = onRules;
        this.onDashboard = onDashboard;
        this.onEdit = onEdit;
        this.onPause = onPause;
        this.onResume = onResume;
        this.onArchive = onArchive;
    }

    /**
     * Takes the four per-listing callbacks as String consumers and places them before
     * onRequestCategory and onRules, so the argument order differs from the other constructor.
     */
    public MyListingsActions(Function0<Unit> onBack, Function0<Unit> onNew,
            Function1<? super String, Unit> onEdit,
            Function1<? super String, Unit> onPause,
            Function1<? super String, Unit> onResume, Function1<? super String, Unit> onArchive,
            Function0<Unit> onRequestCategory, Function0<Unit> onRules,
            Function0<Unit> onDashboard) {
        if (onBack == null) throw new NullPointerException("onBack");
        if (onNew == null) throw new NullPointerException("onNew");
        if (onEdit == null) throw new NullPointerException("onEdit");
        if (onPause == null) throw new NullPointerException("onPause");
        if (onResume == null) throw new NullPointerException("onResume");
        if (onArchive == null) throw new NullPointerException("onArchive");
        if (onRequestCategory == null) throw new NullPointerException("onRequestCategory");
        if (onRules == null) throw new NullPointerException("onRules");
        this.onBack = onBack;
        this.onNew = onNew;
        this.onEdit = onEdit;
        this.onPause = onPause;
        this.onResume = onResume;
        this.onArchive = onArchive;
        this.onRequestCategory = onRequestCategory;
        this.onRules = onRules;
        this.onDashboard = onDashboard;
    }
}
