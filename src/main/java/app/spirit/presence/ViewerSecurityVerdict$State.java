/*
 * Viewer security outcomes, ranging from no viewer through the risk states to uncertain.
 */
package app.spirit.presence;

public enum ViewerSecurityVerdict$State {
  NO_VIEWER,
  ONE_VIEWER,
  MULTIPLE_VIEWERS,
  VIEWER_EDGE_RISK,
  RECORDING_DEVICE_RISK,
  UNCERTAIN
}
