/*
 * Two-level confidence, LOW or HIGH, for a viewer security verdict.
 */
package app.spirit.presence;

public enum ViewerSecurityVerdict$Confidence {
  LOW,
  HIGH
}
