/*
 * The process-wide Spirit Mode pieces: the PIN epoch, the secure-session manager that watches it,
 * the clock both read, the activity that hosts biometric prompts (held weakly, set by MainActivity
 * while it lives), and the authenticator that prompts on that activity.
 */
package app.spirit.messenger.spiritmode

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference

object SpiritModeRuntime {
    /** Monotonic milliseconds; sessions and viewers time themselves by it. */
    @JvmField
    val clock: () -> Long = { SystemClock.elapsedRealtime() }

    @JvmField
    val pinEpoch: SpiritPinEpoch = SpiritPinEpoch()

    @JvmField
    val sessions: SpiritSecureSessionManager = SpiritSecureSessionManager(pinEpoch)

    @JvmField
    @Volatile
    var host: WeakReference<Activity>? = null

    /** Prompts on the hosting activity of the moment; fails when none hosts the app. */
    @JvmStatic
    fun authenticator(context: Context): AndroidXSpiritAuthenticator =
        AndroidXSpiritAuthenticator(context.applicationContext) {
            host?.get() as? FragmentActivity ?: throw IllegalStateException("no activity hosts the prompt")
        }
}
