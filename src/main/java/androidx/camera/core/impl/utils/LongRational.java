/*
 * The app's secure viewing session record, which the optimizer merged into a CameraX class: the
 * session's number and its start time (kept in mDenominator), tagged with its kind.
 */
package androidx.camera.core.impl.utils;

public final class LongRational {
  public final long mNumerator;
  public final long mDenominator;
  public final byte kind;

  public LongRational(final long number, final long startedAtMs, final byte kind) {
    this.mNumerator = number;
    this.mDenominator = startedAtMs;
    this.kind = kind;
  }
}
