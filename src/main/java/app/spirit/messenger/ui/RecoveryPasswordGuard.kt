/*
 * Callers begin an attempt and then report exactly one outcome: succeeded, failed or abandoned.
 * The record is a single line in the file and is reread on every call, not cached. beginAttempt
 * writes the raised failure count before the attempt runs and keeps the earlier record in memory,
 * so only abandoning restores it.
 */
package app.spirit.messenger.ui

import android.os.SystemClock
import androidx.tracing.Trace
import java.io.File

/**
 * Persists failed recovery-password attempts and enforces a growing wait between them.
 * The wait is measured on the elapsed-realtime clock and restarts when the boot count changes.
 */
class RecoveryPasswordGuard(
    private val file: File,
    private val bootCount: () -> Int?,
) {
    /**
     * This is the record as it stood before the pending attempt; it is null when no attempt is
     * pending.
     */
    private var beforeAttempt: Saved? = null

    @Synchronized
    fun attemptAbandoned() {
        val beforeAttempt = beforeAttempt
        if (beforeAttempt != null) {
            // Restores the earlier count and timing, so an abandoned attempt is not counted.
            write(beforeAttempt)
        }
        this.beforeAttempt = null
    }

    @Synchronized
    fun attemptFailed() {
        beforeAttempt = null
        val failures = read().failures
        // beginAttempt already raised the count, so this keeps it and takes a fresh anchor,
        // restarting the wait from the failure. If the file was missing, read gives 0, and the
        // coercion records 1.
        write(failure(failures.coerceAtLeast(1)))
    }

    /** Returns the milliseconds still to wait, or 0 once the attempt has been recorded. */
    @Synchronized
    fun beginAttempt(): Long {
        val saved = read()
        val remaining = remaining(saved)
        if (remaining > 0L) {
            return remaining
        }
        beforeAttempt = saved
        // The failure is written before the attempt runs, so an attempt that never reports back
        // still counts.
        write(failure(saved.failures + 1))
        return 0L
    }

    fun failure(failures: Int): Saved {
        val boot = bootCount()
        val anchor = SystemClock.elapsedRealtime()
        // Waits start at 30000 ms on the third failure and double after that: 4 gives 60000 and 5
        // gives 120000. The shift stops at 5, so 8 gives 960000, which is capped to 900000.
        val waitMs =
            if (failures < 3) {
                0L
            } else {
                (30_000L shl (failures - 3).coerceAtMost(5)).coerceAtMost(MAX_WAIT_MS)
            }
        return Saved(failures, boot, anchor, waitMs)
    }

    fun read(): Saved {
        if (!file.exists()) {
            return Saved()
        }
        val parts =
            runCatching { file.readText().trim().split(";") }
                .getOrNull()
                ?.takeIf { it.size == 5 && it[0] == "v1" }
        val saved =
            parts?.let { list ->
                val failures = list[1].toIntOrNull()
                // A dash means the boot count was unknown; any other non-numeric value discards
                // the whole record.
                val boot = if (list[2] == "-") null else list[2].toIntOrNull() ?: return@let null
                val anchor = list[3].toLongOrNull()
                val waitMs = list[4].toLongOrNull()
                if (failures != null && anchor != null && waitMs != null &&
                    failures >= 0 && waitMs >= 0L && waitMs <= MAX_WAIT_MS
                ) {
                    Saved(failures, boot, anchor, waitMs)
                } else {
                    null
                }
            }
        if (saved != null) {
            return saved
        }
        // A damaged record counts as the longest lockout.
        val locked = Saved(8, bootCount(), SystemClock.elapsedRealtime(), MAX_WAIT_MS)
        write(locked)
        return locked
    }

    fun remaining(saved: Saved): Long {
        val waitMs = saved.waitMs
        if (waitMs <= 0L) {
            return 0L
        }
        val now = SystemClock.elapsedRealtime()
        val boot = bootCount()
        // For example, anchor 10000 with wait 60000 at now 40000 leaves 30000. A now earlier than
        // the anchor means the clock restarted.
        if (boot == saved.boot && now >= saved.anchor) {
            return (saved.anchor + waitMs - now).coerceAtLeast(0L)
        }
        // The elapsed clock is not comparable across boots, so the full wait starts again from now.
        write(saved.copy(boot = boot, anchor = now))
        return waitMs
    }

    @Synchronized
    fun succeeded() {
        beforeAttempt = null
        // With the file gone, read returns the default record, so failures reset to zero.
        file.delete()
    }

    fun write(saved: Saved) {
        val bytes =
            "v1;${saved.failures};${saved.boot ?: "-"};${saved.anchor};${saved.waitMs}"
                .toByteArray(Charsets.US_ASCII)
        Trace.write(file, bytes)
    }

    data class Saved(
        val failures: Int = 0,
        val boot: Int? = null,
        val anchor: Long = 0L,
        val waitMs: Long = 0L,
    )

    companion object {
        private const val MAX_WAIT_MS = 900_000L

        /**
         * Volatile makes an assignment from one thread visible to all others.
         */
        @Volatile
        internal var app: RecoveryPasswordGuard? = null
    }
}
