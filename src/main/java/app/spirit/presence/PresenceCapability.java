/*
 * Immutable pair of a face limit and a supported flag, both set once in the constructor.
 */
package app.spirit.presence;

/** Whether presence detection is supported, and how many faces it can track. */
public final class PresenceCapability {
  public final int maxFaces;
  public final boolean supported;

  public PresenceCapability(final int maxFaces, final boolean supported) {
    this.maxFaces = maxFaces;
    this.supported = supported;
  }
}
