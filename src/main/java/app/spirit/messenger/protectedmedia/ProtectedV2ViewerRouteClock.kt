/*
 * Supplies SystemClock.elapsedRealtime: milliseconds since boot that keep counting in deep sleep
 * and ignore wall-clock changes.
 */
package app.spirit.messenger.protectedmedia

import android.os.SystemClock

object ProtectedV2ViewerRouteClock : Function0<Long> {
  override fun invoke() =
      SystemClock.elapsedRealtime()
}
