/*
 * Supplies current wall-clock time as a no-argument function returning epoch milliseconds.
 */
package app.spirit.messenger.data

/** Wall-clock time in milliseconds. */
internal object MillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
