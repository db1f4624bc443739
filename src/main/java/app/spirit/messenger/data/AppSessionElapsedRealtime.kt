/*
 * Supplies milliseconds since boot, counting deep sleep, as a callable clock.
 */
package app.spirit.messenger.data

import android.os.SystemClock

public object AppSessionElapsedRealtime : Function0<Long> {
  public override fun invoke(): Long = SystemClock.elapsedRealtime()
}
