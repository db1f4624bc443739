/*
 * Stores two counts, a millisecond value and a tagged object, with kind fixed by whichever
 * constructor ran. Kinds 0 and 2 reject counts outside 0 to 16, and also reject viewers above
 * possible; kind 1 accepts any values. getWrapInfo_OpUlnko reuses the same fields as layout sizes.
 * It reads atMs as packed Constraints, viewers as a main-axis amount and possible as a cross-axis
 * amount; the two amounts are subtracted when an item moves to a new line.
 */
package app.spirit.presence;

import androidx.collection.IntIntPair;
import androidx.compose.foundation.layout.FlowLayoutBuildingBlocks$WrapInfo;
import androidx.compose.foundation.layout.FlowLayoutOverflowState;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.ui.unit.Constraints;

/**
 * Holds one of three kinds of value, told apart by {@link #kind}: 0 a viewing verdict with a
 * {@link DeviceRisk}, 1 flow-layout wrap state with a {@link FlowLayoutOverflowState}, and 2 a
 * viewer presence verdict with a {@link ViewerPresenceVerdict.Stage}.
 */
public final class ViewingVerdict {
  public final byte kind;
  public final int viewers;
  public final int possible;
  public final long atMs;
  public final Object deviceRisk;

  public ViewingVerdict(final long atMs, final int viewers, final int possible) {
    this.kind = 0;
    this.viewers = viewers;
    this.possible = possible;
    this.atMs = atMs;
    this.deviceRisk = DeviceRisk.NOT_MONITORED;
    // For example, viewers 3 with possible 2 throws, and so does possible 17, while 0/0 and 16/16
    // pass. Kind 0 always records NOT_MONITORED.
    if (viewers < 0 || viewers >= 17 || viewers > possible || possible >= 17) throw new IllegalArgumentException("count");
  }

  /**
   * Performs no range checks, unlike the other two constructors.
   */
  public ViewingVerdict(final FlowLayoutOverflowState deviceRisk, final long atMs, final int viewers, final int possible) {
    this.kind = 1;
    this.deviceRisk = deviceRisk;
    this.atMs = atMs;
    this.viewers = viewers;
    this.possible = possible;
  }

  public ViewingVerdict(final int viewers, final int possible, final long atMs, final ViewerPresenceVerdict.Stage deviceRisk) {
    this.kind = 2;
    this.viewers = viewers;
    this.possible = possible;
    this.atMs = atMs;
    this.deviceRisk = deviceRisk;
    if (viewers < 0 || viewers >= 17 || viewers > possible || possible >= 17) throw new IllegalArgumentException("count");
  }

  /**
   * Always returns null, whatever arguments are given.
   */
  public SizeKt getWrapEllipsisInfo(final FlowLayoutBuildingBlocks$WrapInfo info, final boolean hasNext, final int lineIndex,
      final int lineCount, final int mainAxisSize, final int crossAxisSize) {
    return null;
  }

  public FlowLayoutBuildingBlocks$WrapInfo getWrapInfo_OpUlnko(final boolean hasNext, final int indexInLine, final long remaining,
      final IntIntPair nextSize, final int lineIndex, final int totalCrossSize, final int lineCrossSize,
      final boolean wrapping, final boolean ellipsisWrap) {
    int crossSizeWithLine = totalCrossSize + lineCrossSize;
    // With no next item, it returns WrapInfo(true, true) at once.
    if (nextSize == null) {
      return new FlowLayoutBuildingBlocks$WrapInfo(true, true);
    }
    long packedSize = nextSize.packedValue;
    // The low 32 bits hold the cross-axis amount. If the item needs more than remains, for example
    // 30 against 20 left, the result is (true, true).
    if (lineIndex >= Integer.MAX_VALUE || (int) (remaining & 0xffffffffL) - (int) (packedSize & 0xffffffffL) < 0) {
      return new FlowLayoutBuildingBlocks$WrapInfo(true, true);
    }
    // The item stays on this line when it is the first item or when its upper 32 bits fit. For
    // example, remaining (100, 50) and size (30, 20) leave 70 and 30, both non-negative, so the
    // result is (false, false).
    if (indexInLine == 0 || indexInLine < Integer.MAX_VALUE && (int) (remaining >> 32) - (int) (packedSize >> 32) >= 0) {
      return new FlowLayoutBuildingBlocks$WrapInfo(false, false);
    }
    // A retry arrives with wrapping set, so a second miss stops here; this keeps the recursion at
    // most one level deep.
    if (wrapping) {
      return new FlowLayoutBuildingBlocks$WrapInfo(true, true);
    }
    // Try the item again at the start of the next line.
    long nextRemaining = IntIntPair.constructor_impl(Constraints.getMaxWidth_impl(atMs),
        (int) (remaining & 0xffffffffL) - possible - lineCrossSize);
    long nextLineSize = IntIntPair.constructor_impl((int) (packedSize >> 32) - viewers,
        (int) (packedSize & 0xffffffffL));
    FlowLayoutBuildingBlocks$WrapInfo nextLine = getWrapInfo_OpUlnko(hasNext, 0, nextRemaining,
        new IntIntPair(nextLineSize), lineIndex + 1, crossSizeWithLine, 0, true, false);
    // The result always wraps; only the container flag comes from the retry.
    return new FlowLayoutBuildingBlocks$WrapInfo(true, nextLine.isLastItemInContainer);
  }

  /**
   * Kind 1 falls back to Object.toString.
   */
  @Override public String toString() {
    switch (kind) {
      case 0:
        return "ViewingVerdict(" + viewers + "/" + possible + ", " + deviceRisk + ")";
      case 2:
        return "ViewerPresenceVerdict(" + viewers + "/" + possible + ", " + deviceRisk + ")";
      default:
        return super.toString();
    }
  }
}
