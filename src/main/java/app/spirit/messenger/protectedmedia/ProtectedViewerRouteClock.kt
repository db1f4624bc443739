/*
 * Supplies SystemClock.elapsedRealtime, a monotonic millisecond count since boot that includes
 * time spent asleep.
 */
package app.spirit.messenger.protectedmedia

import android.os.SystemClock

private object ProtectedViewerRouteClock : Function0<Long> {
  override fun invoke() =
      SystemClock.elapsedRealtime()
}
