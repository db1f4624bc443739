/*
 * A viewer presence verdict's vocabulary: the detector stage it came from and how confident it is.
 * The verdict itself is carried by ViewingVerdict (kind 2).
 */
package app.spirit.presence;

public final class ViewerPresenceVerdict {
  /*
   * Marks whether a viewer presence verdict comes from the Primary or the Second stage.
   */
  public enum Stage {
    Primary,
    Second
  }

  /*
   * Two-level confidence, Low or High, for a viewer presence verdict.
   */
  public enum Confidence {
    Low,
    High
  }
}
