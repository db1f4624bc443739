// Stand-in for Compose's flow-layout wrap answer (androidx.compose.foundation.layout,
// FlowLayoutBuildingBlocks.WrapInfo) under the binary name the project's Java uses: whether an
// item goes to a new line, and whether it is the last item the container shows.
package androidx.compose.foundation.layout;

public final class FlowLayoutBuildingBlocks$WrapInfo {
  public final boolean isLastItemInLine;
  public final boolean isLastItemInContainer;

  public FlowLayoutBuildingBlocks$WrapInfo(final boolean isLastItemInLine, final boolean isLastItemInContainer) {
    this.isLastItemInLine = isLastItemInLine;
    this.isLastItemInContainer = isLastItemInContainer;
  }
}
