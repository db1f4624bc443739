/*
 * Process-wide holder for the current call coordinator, visible across threads.
 */
package app.spirit.messenger.calls

/**
 * Holds the app-wide call coordinator; null until one is set.
 */
object Calls {
    @Volatile
    var coordinator: CallCoordinator? = null
}
