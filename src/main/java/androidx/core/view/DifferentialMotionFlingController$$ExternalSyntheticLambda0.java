/*
 * R8 outline of the app's throw for a `when` with no matching branch (called where every case of a
 * closed type has been handled).
 */
package androidx.core.view;

import kotlin.NoWhenBranchMatchedException;

public final /* synthetic */ class DifferentialMotionFlingController$$ExternalSyntheticLambda0 {
    public static /* synthetic */ void m$1() {
        throw new NoWhenBranchMatchedException();
    }
}
