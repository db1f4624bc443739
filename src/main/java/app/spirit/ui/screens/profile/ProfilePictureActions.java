/*
 * Bundles the five no-argument callbacks of the profile picture screen; the constructor rejects a
 * null for any of them and stores them as public final fields.
 */
package app.spirit.ui.screens.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The actions on the profile picture screen. */
public final class ProfilePictureActions {
    public final Function0<Unit> onBack;
    public final Function0<Unit> onChoose;
    public final Function0<Unit> onTake;
    public final Function0<Unit> onCreateWithAi;
    public final Function0<Unit> onRemove;

    /** {@code variant} only tells call sites apart; every variant stores the same fields. */
    public ProfilePictureActions(Function0<Unit> onBack, Function0<Unit> onChoose,
            Function0<Unit> onTake, Function0<Unit> onCreateWithAi,
            Function0<Unit> onRemove, byte variant) {
        // All five checks come before any assignment, so the NullPointerException names the first
        // missing callback in parameter order, onBack first.
        if (onBack == null) throw new NullPointerException("onBack");
        if (onChoose == null) throw new NullPointerException("onChoose");
        if (onTake == null) throw new NullPointerException("onTake");
        if (onCreateWithAi == null) throw new NullPointerException("onCreateWithAi");
        if (onRemove == null) throw new NullPointerException("onRemove");
        this.onBack = onBack;
        this.onChoose = onChoose;
        this.onTake = onTake;
        this.onCreateWithAi = onCreateWithAi;
        this.onRemove = onRemove;
    }
}
