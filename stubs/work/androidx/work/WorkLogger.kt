// Stand-in for WorkManager's internal logger (androidx.work.Logger): debug lines go to logcat under the
// given tag. The app's hub WebRtcAudioEngineAction (kind 12) logs through it.
package androidx.work

import android.util.Log

abstract class Logger {
    abstract fun debug(tag: String, message: String)

    class LogcatLogger : Logger() {
        override fun debug(tag: String, message: String) { Log.d(tag, message) }

        companion object {
            private val instance = LogcatLogger()
            @JvmStatic fun get(): Logger = instance
        }
    }
}
