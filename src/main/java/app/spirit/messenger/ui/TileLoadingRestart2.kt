/*
 * Returns the current elapsedRealtime reading, boxed, whenever it is invoked.
 */
package app.spirit.messenger.ui

internal object TileLoadingRestart2: kotlin.jvm.functions.Function0<Any> {
    override fun invoke(): Any = android.os.SystemClock.elapsedRealtime()
}
