/*
 * Posts each command to the main looper, giving callback APIs a main-thread executor.
 */
package app.spirit.presence

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/** Runs each command on the main looper. */
internal class PresenceExecutor : Executor {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }
}
