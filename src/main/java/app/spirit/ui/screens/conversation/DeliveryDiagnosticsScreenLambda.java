/*
 * Restart callback for DeliveryDiagnosticsScreen. It captures every argument of one call, and when
 * invoked with a composer it calls the screen again with those same values. The incoming int is
 * read and ignored; the flags come from the captured ones instead.
 */
package app.spirit.ui.screens.conversation;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class DeliveryDiagnosticsScreenLambda implements Function2 {
    public final /* synthetic */ DeliveryDiagnosticsUi f$0;
    public final /* synthetic */ Function0 f$1;
    public final /* synthetic */ Function0 f$2;
    public final /* synthetic */ Function0 f$3;
    public final /* synthetic */ Modifier f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ Function0 f$9;
    public final /* synthetic */ int f$10;
    /**
     * Defaults are narrowed to short when captured, so only the low 16 bits survive. For example,
     * 0x10003 is stored as 3, and a value with bit 15 set comes back negative when widened for the
     * call.
     */
    public final /* synthetic */ short f$11;

    public DeliveryDiagnosticsScreenLambda(DeliveryDiagnosticsUi ui, Function0 onBack, Function0 onRetry, Function0 onCopy, Modifier modifier, String title, String subtitle, String copyLabel, String retryLabel, Function0 content, int changed, int defaults) {
        this.f$0 = ui;
        this.f$1 = onBack;
        this.f$2 = onRetry;
        this.f$3 = onCopy;
        this.f$4 = modifier;
        this.f$5 = title;
        this.f$6 = subtitle;
        this.f$7 = copyLabel;
        this.f$8 = retryLabel;
        this.f$9 = content;
        this.f$10 = changed;
        this.f$11 = (short) defaults;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        GapComposer composer = (GapComposer) obj;
        ((Integer) obj2).intValue();
        // The screen is ordinary Compose source and finds the composer itself.
        CallScreensKt.DeliveryDiagnosticsScreen(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
        return Unit.INSTANCE;
    }
}
