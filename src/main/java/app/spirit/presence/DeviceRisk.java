/*
 * Graded likelihood of device risk, plus a separate value for when it is not monitored.
 */
package app.spirit.presence;

public enum DeviceRisk {
  /** Device risk is not being monitored. */
  NOT_MONITORED,
  NONE,
  POSSIBLE,
  LIKELY
}
