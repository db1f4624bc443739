/*
 * Lists detector states: one healthy state and four reasons it is not working.
 */
package app.spirit.presence;

/** State of the presence detector. */
public enum DetectorHealth {
  HEALTHY,
  PERMISSION,
  UNSUPPORTED,
  BUSY,
  FAILED
}
