/*
 * One Function2 body serves two composable callbacks, and $r8$classId picks which one runs. The
 * constructor fixes that id: the three-argument form sets 0 and the two-argument form sets 1. Both
 * branches take the same two captured Function0 values. Case 0 re-invokes OnStartStop
 * with them. Case 1 draws a "Contacts" SpiritHeader whose trailing slot is a remembered lambda
 * that carries the same pair.
 */
package app.spirit.messenger.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.Expect_jvmKt;
import androidx.compose.ui.Modifier;

import app.spirit.ui.components.SpiritAppComponentsKt;

import kotlin.Unit;
import kotlin.UnsignedKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class BiometricUnlockUiKt$$ExternalSyntheticLambda1 implements Function2 {
  public final byte $r8$classId;
  public final Function0 f$0;
  public final Function0 f$1;

  @Override
  public final Object invoke(Object composerObject, Object changed) {
    Unit unit = Unit.INSTANCE;
    // f$1 and f$0 are read into locals once, so both branches pass them in the same order:
    // onLockApp first, then onLock.
    Function0 onLock = this.f$1;
    Function0 onLockApp = this.f$0;
    switch ($r8$classId) {
      case 0:
        GapComposer gapComposer = (GapComposer) composerObject;
        ((Integer) changed).intValue();
        OnStartStopKt.OnStartStop(
            onLockApp, onLock, gapComposer, Updater.updateChangedFlags(1));
        return unit;
      default:
        GapComposer gapComposer2 = (GapComposer) composerObject;
        int intValue = ((Integer) changed).intValue();
        // The header runs only when shouldExecute allows it. For changed = 2, (2 & 3) != 2 is
        // false, while for changed = 3 it is true. When shouldExecute refuses, skipToGroupEnd runs
        // instead.
        if (gapComposer2.shouldExecute(intValue & 1, (intValue & 3) != 2)) {
          SpiritAppComponentsKt.SpiritHeader(
              "Contacts",
              Modifier.Companion,
              null,
              null,
              null,
              null,
              null,
              (Function1) Expect_jvmKt.rememberComposableLambda(
                  852907380,
                  new ChatRouteLambda48(onLockApp, onLock, (byte) 7),
                  gapComposer2));
        } else {
          gapComposer2.skipToGroupEnd();
        }
        return unit;
    }
  }

  /**
   * The trailing int is never read; this form always yields case 0.
   */
  public BiometricUnlockUiKt$$ExternalSyntheticLambda1(Function0 onLockApp, Function0 onLock, int i) {
    this.$r8$classId = 0;
    this.f$0 = onLockApp;
    this.f$1 = onLock;
  }

  public BiometricUnlockUiKt$$ExternalSyntheticLambda1(Function0 onLockApp, Function0 onLock) {
    this.$r8$classId = 1;
    this.f$0 = onLockApp;
    this.f$1 = onLock;
  }
}
