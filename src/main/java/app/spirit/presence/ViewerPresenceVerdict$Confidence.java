/*
 * Two-level confidence, Low or High, for a viewer presence verdict.
 */
package app.spirit.presence;

public enum ViewerPresenceVerdict$Confidence {
  Low,
  High
}
