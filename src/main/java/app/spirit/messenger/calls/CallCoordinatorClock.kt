/*
 * Supplies the current wall-clock time in milliseconds as a plain function value.
 */
package app.spirit.messenger.calls

private object CallCoordinatorClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
