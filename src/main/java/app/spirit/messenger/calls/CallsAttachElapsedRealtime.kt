/*
 * Singleton clock function that returns milliseconds since boot, deep sleep included.
 */
package app.spirit.messenger.calls

import android.os.SystemClock

/** Function reference to [SystemClock.elapsedRealtime]. */
object CallsAttachElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
