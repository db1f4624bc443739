/*
 * A piece of the app screen's work posted to the main thread (R8's class for the screen's posted
 * lambdas; the runnable hub ListenableFutureKt$$ExternalSyntheticLambda1 runs it as its kind 7).
 */
package app.spirit.messenger.ui

class SpiritAppTask(private val work: () -> Unit) : () -> Unit {
    override fun invoke() = work()
}
