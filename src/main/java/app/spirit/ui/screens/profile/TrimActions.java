/*
 * Carries the trim step's three callbacks: a start callback that takes a Long, plus back and use,
 * which take nothing. The two constructors take the same three arguments with start and back
 * swapped; their types differ, so the compiler picks the constructor from the argument order, and
 * both reject any null.
 */
package app.spirit.ui.screens.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** The actions on the trim step. */
public final class TrimActions {
    public final Function1<? super Long, Unit> onStart;
    public final Function0<Unit> onBack;
    public final Function0<Unit> onUse;

    /** {@code variant} only tells call sites apart; every variant stores the same fields. */
    public TrimActions(Function1<? super Long, Unit> onStart, Function0<Unit> onBack,
            Function0<Unit> onUse, byte variant) {
        if (onStart == null) throw new NullPointerException("onStart");
        if (onBack == null) throw new NullPointerException("onBack");
        if (onUse == null) throw new NullPointerException("onUse");
        this.onStart = onStart;
        this.onBack = onBack;
        this.onUse = onUse;
    }

    /** {@code variant} only tells call sites apart; every variant stores the same fields. */
    public TrimActions(Function0<Unit> onBack, Function1<? super Long, Unit> onStart,
            Function0<Unit> onUse, byte variant) {
        // Same checks as the other constructor, except that back is checked first, so with several
        // nulls the exception names onBack.
        if (onBack == null) throw new NullPointerException("onBack");
        if (onStart == null) throw new NullPointerException("onStart");
        if (onUse == null) throw new NullPointerException("onUse");
        this.onBack = onBack;
        this.onStart = onStart;
        this.onUse = onUse;
    }
}
