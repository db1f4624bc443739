// Stand-in for CameraX's future (androidx.camera.core.impl.utils.futures.ChainingListenableFuture):
// a ListenableFuture completed once, whose listeners run on their executors when it completes.
package androidx.camera.core.impl.utils.futures

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ChainingListenableFuture<I, O> : ListenableFuture<O> {
    private val inner = CompletableFuture<O>()

    fun set(value: O): Boolean = inner.complete(value)
    fun setException(error: Throwable): Boolean = inner.completeExceptionally(error)

    override fun addListener(listener: Runnable, executor: Executor) {
        inner.whenComplete { _, _ -> executor.execute(listener) }
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = inner.cancel(mayInterruptIfRunning)
    override fun isCancelled(): Boolean = inner.isCancelled
    override fun isDone(): Boolean = inner.isDone
    override fun get(): O = inner.get()
    override fun get(timeout: Long, unit: TimeUnit): O = inner.get(timeout, unit)
}
