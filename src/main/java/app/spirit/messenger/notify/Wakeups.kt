/*
 * Runs one background delivery check per wakeup and logs its result to the "spirit.notify"
 * preferences. It writes the time, the source, the outcome name and running counters, then returns
 * the outcome.
 */
package app.spirit.messenger.notify

import android.content.Context
import app.spirit.messenger.data.OrderRules

/**
 * The wakeup entry point.
 *
 * [onWakeup] runs one background check and records the outcome in shared
 * preferences: time, source, outcome and running counters.
 *
 * Returns null when the app was built without an orderer address or when
 * the check failed.
 */
object Wakeups {

    suspend fun onWakeup(context: Context, source: String): BackgroundCheck.Outcome? {
        val app = context.applicationContext
        // Returning here skips the preferences entirely, so no counters change.
        val cfg = OrderRules.fromBuild() ?: return null
        val outcome = try {
            BackgroundDelivery.check(app, cfg).run()
        } catch (e: Throwable) {
            // A thrown failure is recorded as an error, never re-thrown.
            null
        }
        val now = System.currentTimeMillis()
        val prefs = app.applicationContext.getSharedPreferences("spirit.notify", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putLong("last_check_at", now)
            putString("last_check_source", source)
            // A null outcome, meaning the check threw, is stored as "error".
            putString("last_check_outcome", outcome?.name ?: "error")
            // "checks" counts every attempt, errors included, while "notified" counts only
            // Notified outcomes.
            putLong("checks", prefs.getLong("checks", 0) + 1)
            if (outcome == BackgroundCheck.Outcome.Notified) {
                putLong("notified", prefs.getLong("notified", 0) + 1)
                putLong("last_notified_at", now)
            }
        }.apply()
        return outcome
    }

}
