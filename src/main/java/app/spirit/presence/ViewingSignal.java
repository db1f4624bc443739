/*
 * Named kinds of viewing signal: the first five are what a source can report, the rest the
 * readings it reports; the constants carry no data of their own.
 */
package app.spirit.presence;

public enum ViewingSignal {
  PRESENCE,
  COUNT,
  POSITION,
  DEVICE_RISK,
  PERSON_CONTINUITY,
  NOT_DETECTED, UNCERTAIN, OBSTRUCTED, DETECTOR_FAILED, LOCATION_CHANGED, VIEWER_PRESENT
}
