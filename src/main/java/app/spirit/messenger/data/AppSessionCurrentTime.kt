/*
 * Supplies wall-clock milliseconds since the Unix epoch as a callable clock.
 */
package app.spirit.messenger.data

public object AppSessionCurrentTime : Function0<Long> {
  public override fun invoke(): Long = System.currentTimeMillis()
}
