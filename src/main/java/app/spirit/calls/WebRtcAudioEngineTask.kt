/*
 * A piece of engine work posted to the main thread (R8's class for the engine's posted lambdas; the
 * runnable hub ListenableFutureKt$$ExternalSyntheticLambda1 runs it as its kind 5, beside the gather
 * round's recheck): it runs [work] only while the engine has not been closed.
 */
package app.spirit.calls

import java.util.concurrent.atomic.AtomicBoolean

class WebRtcAudioEngineTask(private val closed: AtomicBoolean, private val work: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (!closed.get()) work()
    }
}
