/*
 * Runs a main-activity callback chosen by action number. Action 0 sets graceUntil 30 seconds ahead
 * on the elapsedRealtime clock and opens security settings. Action 1 and any unlisted value only
 * set graceUntil, and action 2 sets walletReturn to false.
 */
package app.spirit.messenger

import android.content.Intent
import android.os.SystemClock

class MainActivityLambda8(
    val activity: MainActivity,
    val action: Byte,
) : () -> Unit {
    override fun invoke() {
        when (action.toInt()) {
            0 -> {
                // Start a 30 second grace period before opening the security settings.
                activity.graceUntil = SystemClock.elapsedRealtime() + 30000L
                activity.startActivity(Intent("android.settings.SECURITY_SETTINGS"))
            }
            1 -> {
                activity.graceUntil = SystemClock.elapsedRealtime() + 30000L
            }
            2 -> {
                activity.walletReturn.value = false
            }
            else -> {
                activity.graceUntil = SystemClock.elapsedRealtime() + 30000L
            }
        }
    }
}
