/*
 * Foreground service that keeps sockets open to the peek paths of up to five stored boxes and
 * records the outcome of each pending event. Each start posts the foreground notification, checks
 * the notifications and stay_connected settings, and passes the current box list to one shared
 * LiveSockets. For a pending event, the check decides the outcome; when it is enabled but not
 * unlocked, the event marker is compared with the stored one and passed to onSeen. A coroutine
 * stops the service when a setting is turned off, and onDestroy closes the sockets before
 * cancelling the scope.
 */
package app.spirit.messenger.notify

import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import app.relay.crypto.PinLayer
import app.relay.network.StreamEvent
import app.relay.network.CapabilitiesKt.checkToken
import app.spirit.messenger.data.LiveSockets
import app.spirit.messenger.data.OrderRules
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Foreground service that keeps live peek sockets open to the watched boxes
 * while the user has chosen to stay connected.
 */
class StayConnectedService : Service() {
    /** Service-owned and cancelled in [onDestroy]. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Opened on the first start and closed in [onDestroy]. */
    private var sockets: LiveSockets? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Stops the service when the system reports that the foreground time limit for its type has
     * run out.
     */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        sockets?.closeAll()
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // From API 34, startForeground must name a type. If starting in the foreground
                // fails, the service stops without asking to be restarted.
                startForeground(2, PinLayer.connected(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(2, PinLayer.connected(this))
            }
        } catch (e: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }

        val prefs = applicationContext.getSharedPreferences("spirit.notify", MODE_PRIVATE)
        val config = OrderRules.fromBuild() ?: return START_NOT_STICKY.also { stopSelf() }
        // notifications defaults to true and stay_connected to false, so staying connected must be
        // turned on explicitly.
        if (!prefs.getBoolean("notifications", true) || !prefs.getBoolean("stay_connected", false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        val check = BackgroundDelivery.check(this, config)
        // The instance is reused across start commands, so each start passes the current list to
        // the same LiveSockets rather than opening another set.
        val live = sockets ?: LiveSockets(scope, config.relayUrl).also { sockets = it }
        live.keep(
            NotificationStore(this).read()
                .take(5)
                .associateTo(LinkedHashMap()) { entry ->
                    checkToken(entry.mailboxId)
                    val path = "/v1/mailboxes/${entry.mailboxId}/peek"
                    // Each mailbox maps to its path and token; for mailbox "abc" the path is
                    // "/v1/mailboxes/abc/peek". Both the id and the token go through checkToken
                    // first.
                    entry.mailboxId to (path to entry.peekToken.also { checkToken(it) })
                },
        ) { mailbox, frame, _ ->
            val event = StreamEvent.parse(frame)
            if (event is StreamEvent.Pending) {
                val outcome = if (!check.enabled()) {
                    BackgroundCheck.Outcome.Disabled
                } else if (!check.unlocked()) {
                    // The stored state is read again for every event, so the marker is compared
                    // with the latest value, and a box that has been removed yields Nothing.
                    val stateBefore = check.store.read().firstOrNull { it.mailboxId == mailbox }
                    if (stateBefore == null) {
                        BackgroundCheck.Outcome.Nothing
                    } else {
                        // Only a non-empty marker that differs from the stored one is news.
                        val newAny = event.marker.isNotEmpty() && event.marker != stateBefore.marker
                        // With stored "m1" and event "m2", newAny is true and a ring is passed on;
                        // an empty or unchanged marker gives false for both.
                        check.onSeen(mapOf(mailbox to event.marker), emptySet(), newAny, event.ring && newAny)
                    }
                } else {
                    BackgroundCheck.Outcome.Unlocked
                }
                val healthPrefs = applicationContext.getSharedPreferences("spirit.notify", MODE_PRIVATE)
                val now = System.currentTimeMillis()
                val outcomeName = outcome.name
                // checks and last_check_* are updated on every pending event, while notified and
                // last_notified_at change only when the outcome is named Notified.
                val editor = healthPrefs.edit()
                    .putLong("last_check_at", now)
                    .putString("last_check_source", "socket")
                    .putString("last_check_outcome", outcomeName)
                    .putLong("checks", healthPrefs.getLong("checks", 0) + 1)
                if (outcomeName == "Notified") editor.putLong("notified", healthPrefs.getLong("notified", 0) + 1)
                    .putLong("last_notified_at", now)
                editor.apply()
            }
        }
        // Stops the service once notifications or staying connected are turned off.
        scope.launch {
            val watched = applicationContext.getSharedPreferences("spirit.notify", MODE_PRIVATE)
            // Keeping the listener in this variable holds a strong reference while the coroutine
            // waits, since SharedPreferences holds its listeners weakly.
            var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
            try {
                suspendCancellableCoroutine<Unit> { cont ->
                    listener = SharedPreferences.OnSharedPreferenceChangeListener { changed, _ ->
                        if (!changed.getBoolean("notifications", true) || !changed.getBoolean("stay_connected", false)) {
                            if (cont.isActive) cont.resume(Unit)
                        }
                    }
                    watched.registerOnSharedPreferenceChangeListener(listener)
                }
                stopSelf()
            } finally {
                // This runs after stopSelf and also when onDestroy cancels the scope, so the
                // listener is always unregistered.
                watched.unregisterOnSharedPreferenceChangeListener(listener)
            }
        }
        // START_STICKY lets the system restart the service, and each restart checks the settings
        // again.
        return START_STICKY
    }
}
