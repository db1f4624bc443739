package app.spirit.messenger.data

/** How a PIN unlock attempt ended. */
sealed class UnlockResult {
    /** Too many wrong PINs: wait [waitMs] before the next try. */
    data class Wait(val waitMs: Long) : UnlockResult()

    data object Opened : UnlockResult()

    /** The tenth wrong PIN with wipe on: local data was destroyed. */
    data object Wiped : UnlockResult()

    /** A wrong PIN; [attemptsLeft] counts down to the wipe when it is on. */
    data class Wrong(val waitMs: Long, val attemptsLeft: Int?) : UnlockResult()
}
