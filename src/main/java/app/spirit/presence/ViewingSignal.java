/*
 * Five named kinds of viewing signal; the constants carry no data of their own.
 */
package app.spirit.presence;

public enum ViewingSignal {
  PRESENCE,
  COUNT,
  POSITION,
  DEVICE_RISK,
  PERSON_CONTINUITY
}
