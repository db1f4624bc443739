// Stand-in for CameraX's HandlerScheduledExecutorService (androidx.camera.core.impl.utils.executor):
// a scheduled executor that runs its tasks on a Handler's thread.
package androidx.camera.core.impl.utils.executor

import android.os.Handler
import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.Callable
import java.util.concurrent.Delayed
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class HandlerScheduledExecutorService(private val handler: Handler) : AbstractExecutorService(), ScheduledExecutorService {
    private inner class Task<V>(callable: Callable<V>, private val at: Long) : FutureTask<V>(callable), ScheduledFuture<V> {
        override fun getDelay(unit: TimeUnit): Long = unit.convert(at - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
        override fun compareTo(other: Delayed): Int = getDelay(TimeUnit.MILLISECONDS).compareTo(other.getDelay(TimeUnit.MILLISECONDS))
        override fun cancel(mayInterruptIfRunning: Boolean): Boolean { handler.removeCallbacks(this); return super.cancel(mayInterruptIfRunning) }
    }

    override fun <V> schedule(callable: Callable<V>, delay: Long, unit: TimeUnit): ScheduledFuture<V> {
        val millis = unit.toMillis(delay)
        val task = Task(callable, System.currentTimeMillis() + millis)
        handler.postDelayed(task, millis)
        return task
    }
    override fun schedule(command: Runnable, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        schedule(Callable { command.run() }, delay, unit)
    override fun scheduleAtFixedRate(command: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*> =
        throw UnsupportedOperationException("HandlerScheduledExecutorService does not support scheduleAtFixedRate")
    override fun scheduleWithFixedDelay(command: Runnable, initialDelay: Long, delay: Long, unit: TimeUnit): ScheduledFuture<*> =
        throw UnsupportedOperationException("HandlerScheduledExecutorService does not support scheduleWithFixedDelay")
    override fun execute(command: Runnable) { handler.post(command) }
    override fun shutdown() = throw UnsupportedOperationException("HandlerScheduledExecutorService cannot be shut down")
    override fun shutdownNow(): MutableList<Runnable> = throw UnsupportedOperationException("HandlerScheduledExecutorService cannot be shut down")
    override fun isShutdown(): Boolean = false
    override fun isTerminated(): Boolean = false
    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = throw UnsupportedOperationException("HandlerScheduledExecutorService cannot be shut down")
}
