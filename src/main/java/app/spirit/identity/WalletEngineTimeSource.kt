/*
 * Callable as a plain () -> Long, reading System.currentTimeMillis on every call.
 */
package app.spirit.identity

/** Clock for the wallet: the current time in milliseconds. */
internal object WalletEngineTimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
