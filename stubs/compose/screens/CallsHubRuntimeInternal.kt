// Stand-in for two Compose runtime internals (androidx.compose.runtime.internal) the app's hub
// WebRtcAudioEngineAction (kind 8) uses: an atomic int (the frame clock's awaiter counter) and the queue of
// awaiters for the next frame, whose entries can be cancelled.
package androidx.compose.runtime.internal

import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException

class AtomicInt(value: Int = 0) : AtomicInteger(value) {
    override fun toByte(): Byte = get().toByte()
    override fun toShort(): Short = get().toShort()
}

class AwaiterQueue {
    /** One caller waiting for the next frame; cancelling resumes it with a cancellation. */
    class Awaiter(val onFrame: (Long) -> Any?, val continuation: Continuation<Any?>) {
        fun cancel() {
            continuation.resumeWith(Result.failure(CancellationException("frame awaiter cancelled")))
        }
    }
}
