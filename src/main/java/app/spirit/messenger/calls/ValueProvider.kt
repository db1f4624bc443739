/*
 * Produces shared values on demand. Each instance is keyed by a byte, and invoke builds or reads
 * the matching value again on every call. The values range from clocks and a fresh HTTP client to
 * relay database checks and spirit-mode PIN and session objects.
 */
package app.spirit.messenger.calls

import android.os.Process
import android.os.SystemClock

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle

import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.spiritmode.SpiritPinEpoch
import app.spirit.messenger.spiritmode.SpiritSecureSessionManager

import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** Zero-argument providers shared across the app, selected by [kind]. */
class ValueProvider(val kind: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        // The byte is widened to Int. Code 21 is matched before the 8..28 range, so the other
        // codes in that range yield Unit. Any code outside 0..28, negative bytes included, returns
        // the current spirit PIN key.
        return when (kind.toInt()) {
            0 -> Process.getElapsedCpuTime()
            // Each call builds a new client that sends pings every 30 seconds and retries failed
            // connections.
            1 -> OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build()
            2 -> UUID.randomUUID().toString()
            // True when a graph for relay.db currently exists.
            3 -> AppGraph.current("relay.db") != null
            4 -> SystemClock.elapsedRealtime()
            // Code 5 gives a fresh epoch, while code 6 wraps the runtime's existing epoch in a new
            // session manager.
            5 -> SpiritPinEpoch()
            6 -> SpiritSecureSessionManager(SpiritModeRuntime.pinEpoch)
            7 -> {
                // The hosting activity, but only while it is resumed.
                val activity = SpiritModeRuntime.host?.get() as FragmentActivity?
                if (activity != null && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    activity
                } else {
                    null
                }
            }
            // The relay.db graph's features, or null when no graph exists.
            21 -> AppGraph.current("relay.db")?.features
            in 8..28 -> Unit
            else -> SpiritModeRuntime.pinEpoch.spiritPinKey()
        }
    }
}
