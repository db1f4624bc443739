/*
 * A callback that holds a text and a flag. When invoked with a GapComposer and a boxed
 * changed-bits integer, it passes the stored values to PerfContent and returns Unit. The changed
 * argument given at construction is not stored.
 */
package app.spirit.messenger.perf;

import androidx.compose.runtime.GapComposer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import kotlinx.atomicfu.PerfContentKt;

public final /* synthetic */ class PerfMarksKt$$ExternalSyntheticLambda0 implements Function2 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ String f$0;
    public final /* synthetic */ boolean f$1;

    public /* synthetic */ PerfMarksKt$$ExternalSyntheticLambda0(String text, boolean enabled, int changed, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = text;
        this.f$1 = enabled;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        // Both branches do the same work, so the byte selector never changes the result.
        switch (this.$r8$classId) {
            case 0:
                GapComposer composer = (GapComposer) composerArg;
                ((Integer) changedArg).getClass();
                PerfContentKt.PerfContent(this.f$0, this.f$1);
                return Unit.INSTANCE;
            default:
                GapComposer composer2 = (GapComposer) composerArg;
                ((Integer) changedArg).getClass();
                PerfContentKt.PerfContent(this.f$0, this.f$1);
                return Unit.INSTANCE;
        }
    }
}
