/*
 * Groups every callback the avatar studio screen can trigger, from navigation and style choices
 * through generating, using and refining a result. The constructor takes plain Kotlin function
 * objects and stores each one as it is; one-argument handlers take the value the screen reports.
 */
package app.spirit.ui.screens.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Every interaction the Avatar studio needs. */
public final class AvatarStudioActions {
    public final Function0<Unit> onBack;
    public final Function0<Unit> onNext;
    public final Function0<Unit> onGenerate;
    public final Function0<Unit> onUse;
    public final Function0<Unit> onUseConfirmed;
    public final Function0<Unit> onUseDismissed;
    public final Function0<Unit> onRefine;
    public final Function0<Unit> onRefineSend;
    public final Function0<Unit> onGenerateAgain;
    public final Function0<Unit> onTryAgain;
    public final Function1<Object, Unit> onSource;
    public final Function1<Object, Unit> onStyle;
    public final Function1<Object, Unit> onLikeness;
    public final Function1<Object, Unit> onDescription;
    public final Function1<Object, Unit> onSuggestion;
    public final Function1<Object, Unit> onConsent;
    public final Function1<Object, Unit> onSelect;
    public final Function1<Object, Unit> onRefineChip;
    public final Function1<Object, Unit> onRefineHint;

    /**
     * Function0 parameters are handlers that take no value, and Function1 parameters take one.
     * Their order differs from the order the fields are declared in, so arguments must follow this
     * signature.
     */
    public AvatarStudioActions(
            Function0 onBack,
            Function1 onSource,
            Function1 onStyle,
            Function1 onLikeness,
            Function1 onDescription,
            Function1 onSuggestion,
            Function1 onConsent,
            Function0 onNext,
            Function0 onGenerate,
            Function1 onSelect,
            Function0 onUse,
            Function0 onUseConfirmed,
            Function0 onUseDismissed,
            Function0 onRefine,
            Function1 onRefineChip,
            Function1 onRefineHint,
            Function0 onRefineSend,
            Function0 onGenerateAgain,
            Function0 onTryAgain) {
        this.onBack = onBack;
        this.onSource = onSource;
        this.onStyle = onStyle;
        this.onLikeness = onLikeness;
        this.onDescription = onDescription;
        this.onSuggestion = onSuggestion;
        this.onConsent = onConsent;
        this.onNext = onNext;
        this.onGenerate = onGenerate;
        this.onSelect = onSelect;
        this.onUse = onUse;
        this.onUseConfirmed = onUseConfirmed;
        this.onUseDismissed = onUseDismissed;
        this.onRefine = onRefine;
        this.onRefineChip = onRefineChip;
        this.onRefineHint = onRefineHint;
        this.onRefineSend = onRefineSend;
        this.onGenerateAgain = onGenerateAgain;
        this.onTryAgain = onTryAgain;
    }
}
