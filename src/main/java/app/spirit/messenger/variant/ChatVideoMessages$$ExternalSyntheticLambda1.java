/*
 * Captures a Variant, a byte array, a float and two callbacks. When invoked as a two-argument
 * function, it renders Variant.Player with those captured values.
 */
package app.spirit.messenger.variant;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final /* synthetic */ class ChatVideoMessages$$ExternalSyntheticLambda1 implements Function2 {
    public final /* synthetic */ Variant f$0;
    public final /* synthetic */ byte[] f$1;
    public final /* synthetic */ float f$2;
    public final /* synthetic */ Function0 f$3;
    public final /* synthetic */ Function0 f$4;

    public /* synthetic */ ChatVideoMessages$$ExternalSyntheticLambda1(Variant variant, byte[] bytes, float f, Function0 action, Function0 secondAction, int flags) {
        this.f$0 = variant;
        this.f$1 = bytes;
        this.f$2 = f;
        this.f$3 = action;
        this.f$4 = secondAction;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        GapComposer composer = (GapComposer) composerArg;
        // The flags handed to Player come from Updater.updateChangedFlags(1), not from changedArg.
        int updateChangedFlags = Updater.updateChangedFlags(1);
        this.f$0.Player(this.f$1, this.f$2, this.f$3, this.f$4);
        // Always returns Unit.INSTANCE, because the Function2 contract expects a value.
        return Unit.INSTANCE;
    }
}
