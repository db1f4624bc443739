/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package app.spirit.messenger.data

internal object ChatLockManagerClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
