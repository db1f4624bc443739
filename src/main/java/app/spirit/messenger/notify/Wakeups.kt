/*
 * Runs one background delivery check per wakeup (push, or the check scheduled about every 15
 * minutes) and logs its result to the "spirit.notify" preferences. It writes the time, the source, the outcome name and running counters, then returns
 * the outcome.
 */
package app.spirit.messenger.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.spirit.messenger.data.OrderRules
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException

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
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A thrown failure other than cancellation is recorded as an error, never re-thrown.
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

    /** Asks the phone for a check about every 15 minutes, as the Notifications page promises when push is off. */
    fun schedule(context: Context) {
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "spirit.notify.check", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(CheckWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build(),
        )
    }

    /** The check schedule asks for. */
    class CheckWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): ListenableWorker.Result {
            onWakeup(applicationContext, "periodic")
            return ListenableWorker.Result.success()
        }
    }
}
