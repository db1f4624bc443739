/*
 * Stand-in for the WorkManager scheduler, as far as the app uses it: unique one-time and periodic
 * work with network constraints. Enqueued work runs at once on a background thread of this process
 * (the host has no job scheduler); constraints are kept but not waited for. A worker asking to retry
 * runs again after a growing delay, up to five runs. Periodic work runs once in each interval (at
 * its end), and once more when the host says that much time passed ([timePassed]).
 */
package androidx.work

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class NetworkType { NOT_REQUIRED, CONNECTED, UNMETERED }

enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND }

enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE, CANCEL_AND_REENQUEUE }

class Constraints private constructor(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(networkType: NetworkType) = apply { network = networkType }
        fun build() = Constraints(network)
    }
}

abstract class WorkRequest internal constructor(val workerClass: Class<out ListenableWorker>, val constraints: Constraints)

class OneTimeWorkRequest private constructor(workerClass: Class<out ListenableWorker>, constraints: Constraints) :
    WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>) {
        private var constraints = Constraints.Builder().build()
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = OneTimeWorkRequest(workerClass, constraints)
    }
}

class PeriodicWorkRequest private constructor(workerClass: Class<out ListenableWorker>, constraints: Constraints, val intervalMillis: Long) :
    WorkRequest(workerClass, constraints) {
    class Builder(private val workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) {
        private val interval = maxOf(repeatIntervalTimeUnit.toMillis(repeatInterval), MIN_PERIODIC_INTERVAL_MILLIS)
        private var constraints = Constraints.Builder().build()
        fun setConstraints(constraints: Constraints) = apply { this.constraints = constraints }
        fun build() = PeriodicWorkRequest(workerClass, constraints, interval)
    }

    companion object {
        const val MIN_PERIODIC_INTERVAL_MILLIS = 15 * 60 * 1000L
    }
}

class WorkerParameters internal constructor(val runAttemptCount: Int)

abstract class ListenableWorker(val applicationContext: Context, val params: WorkerParameters) {
    sealed class Result {
        class Success : Result()
        class Failure : Result()
        class Retry : Result()

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun retry(): Result = Retry()
        }
    }

    val runAttemptCount: Int get() = params.runAttemptCount

    internal abstract fun run(): Result
}

abstract class Worker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract fun doWork(): Result
    override fun run(): Result = doWork()
}

abstract class CoroutineWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    abstract suspend fun doWork(): Result
    override fun run(): Result = runBlocking { doWork() }
}

class WorkManager private constructor(private val context: Context) {
    private val unique = ConcurrentHashMap<String, Future<*>>()
    private val periodic = ConcurrentHashMap<String, PeriodicWorkRequest>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) = synchronized(unique) {
        val running = unique[name]
        if (running != null && !running.isDone) {
            if (policy == ExistingWorkPolicy.KEEP) return@synchronized
            running.cancel(true)
        }
        unique[name] = schedule(request, 0, 0)
    }

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: PeriodicWorkRequest) = synchronized(unique) {
        val running = unique[name]
        if (running != null && !running.isDone) {
            if (policy == ExistingPeriodicWorkPolicy.KEEP) return@synchronized
            running.cancel(false)
        }
        periodic[name] = request
        unique[name] = executor.scheduleAtFixedRate({ run(request, 0) }, request.intervalMillis, request.intervalMillis, TimeUnit.MILLISECONDS)
    }

    fun cancelUniqueWork(name: String) {
        periodic.remove(name)
        unique.remove(name)?.cancel(true)
    }

    /** The host's clock moved on by [ms]: periodic work whose interval fits in it runs once now, as a phone runs a missed period once. */
    fun timePassed(ms: Long) = periodic.forEach { (name, request) ->
        if (ms >= request.intervalMillis && unique[name]?.isDone == false) executor.execute { run(request, 0) }
    }

    private fun run(request: WorkRequest, attempt: Int): ListenableWorker.Result {
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(attempt))
        return runCatching { worker.run() }.getOrElse { ListenableWorker.Result.failure() }
    }

    private fun schedule(request: WorkRequest, attempt: Int, delayMs: Long): Future<*> = executor.schedule({
        if (run(request, attempt) is ListenableWorker.Result.Retry && attempt + 1 < MAX_RUNS) {
            schedule(request, attempt + 1, 30_000L shl attempt)
        }
    }, delayMs, TimeUnit.MILLISECONDS)

    companion object {
        private const val MAX_RUNS = 5
        private val executor = Executors.newScheduledThreadPool(1) { r -> Thread(r, "work").apply { isDaemon = true } }
        @Volatile private var instance: WorkManager? = null

        /** The application's one WorkManager (a new application, as each test makes, gets its own; the old one's periodic work ends with it). */
        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: WorkManager(context.applicationContext).also { old -> instance?.run { periodic.keys.forEach(::cancelUniqueWork) }; instance = old }
        }
    }
}
