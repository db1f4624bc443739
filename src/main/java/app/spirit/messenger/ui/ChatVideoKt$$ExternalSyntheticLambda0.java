/*
 * A Function2 that, when called with a composer, renders MathKt.ChatVideoScreen from four captured
 * values: a byte array, a float and two Function0 callbacks, passed in the order they were given
 * to the constructor.
 */
package app.spirit.messenger.ui;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.math.MathKt;

public final class ChatVideoKt$$ExternalSyntheticLambda0 implements Function2 {
  public final byte[] f$0;
  public final float f$1;
  public final Function0 f$2;
  public final Function0 f$3;

  /**
   * The trailing int is accepted but not stored.
   */
  public ChatVideoKt$$ExternalSyntheticLambda0(byte[] bytes, float f, Function0 firstAction, Function0 secondAction, int i) {
    this.f$0 = bytes;
    this.f$1 = f;
    this.f$2 = firstAction;
    this.f$3 = secondAction;
  }

  @Override
  public final Object invoke(Object composerObject, Object changed) {
    GapComposer gapComposer = (GapComposer) composerObject;
    ((Integer) changed).intValue();
    // The changed argument is unboxed and then ignored; the screen gets fresh flags from
    // updateChangedFlags(1).
    int updateChangedFlags = Updater.updateChangedFlags(1);
    ChatVideoScreenKt.ChatVideoScreen(
        this.f$0, this.f$1, this.f$2, this.f$3);
    return Unit.INSTANCE;
  }
}
