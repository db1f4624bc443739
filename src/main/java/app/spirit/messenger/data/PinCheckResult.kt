package app.spirit.messenger.data

/** The outcome of checking a lock code. */
sealed interface PinCheckResult {
    /** The code matched. */
    data object Ok : PinCheckResult

    /** A wait of [waitMs] is in force before the code can be checked. */
    data class Wait(val waitMs: Long) : PinCheckResult

    /** The data was wiped. */
    data object Wiped : PinCheckResult

    /**
     * The code was wrong. [waitMs] is the wait before the next try; [remaining] is the number of tries left,
     * or null when there is no such limit.
     */
    data class Wrong(val waitMs: Long, val remaining: Int?) : PinCheckResult
}
