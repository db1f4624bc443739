/*
 * One background delivery check while the app is closed: asks the relay, with each stored peek
 * token, whether the mailbox holds envelopes, keeps each mailbox's marker, and posts one discreet
 * notification when a marker moved (the app itself fetches and decrypts once opened). While an
 * account is unlocked the app's own sync delivers, so the check does nothing then.
 */
package app.spirit.messenger.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppConfig
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.staging.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackgroundCheck(private val context: Context, private val config: AppConfig) {
    enum class Outcome { Disabled, Unlocked, Nothing, Notified }

    internal val store = NotificationStore(context)

    /** Notifications are on unless turned off in settings. */
    fun enabled(): Boolean =
        context.getSharedPreferences("spirit.notify", Context.MODE_PRIVATE).getBoolean("notifications", true)

    fun unlocked(): Boolean = AppGraph.current("relay.db") != null

    suspend fun run(): Outcome {
        if (!enabled()) return Outcome.Disabled
        if (unlocked()) return Outcome.Unlocked
        val boxes = store.read()
        val markers = HashMap<String, String>()
        val gone = HashSet<String>()
        var newAny = false
        var ring = false
        for (box in boxes) {
            val peek = withContext(Dispatchers.IO) { peek(box) } ?: continue
            if (peek.isEmpty()) { gone += box.mailboxId; continue }
            val marker = peek["marker"] as? String ?: ""
            markers[box.mailboxId] = marker
            if (marker.isNotEmpty() && marker != box.marker) {
                newAny = true
                if (peek["ring"] == true) ring = true
            }
        }
        return onSeen(markers, gone, newAny, ring)
    }

    /**
     * Records the markers seen and forgets the mailboxes that are [gone]; posts the notification
     * when something new arrived ([ring]: a call is among it).
     */
    fun onSeen(markers: Map<String, String>, gone: Set<String>, newAny: Boolean, ring: Boolean): Outcome {
        store.update { boxes ->
            boxes.filter { it.mailboxId !in gone }.map { box -> markers[box.mailboxId]?.let { box.copy(marker = it) } ?: box }
        }
        if (!newAny) return Outcome.Nothing
        val manager = context.getSystemService(NotificationManager::class.java) ?: return Outcome.Nothing
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
        manager.notify(
            NOTIFICATION_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_spirit)
                .setContentTitle("Spirit")
                .setContentText(if (ring) "Someone is calling you." else "You have a new message.")
                // A tap opens the app, as the call notification does.
                .setContentIntent(PendingIntent.getActivity(context, 0,
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build(),
        )
        return Outcome.Notified
    }

    /** The relay's peek of one mailbox: its fields, an empty map when the mailbox is gone, null on failure. */
    private fun peek(box: PeekBox): Map<String, Any?>? = runCatching {
        val connection = URL("${config.relayUrl.trimEnd('/')}/v1/mailboxes/${box.mailboxId}/peek").openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("x-mailbox-token", box.peekToken)
        try {
            when (connection.responseCode) {
                200 -> @Suppress("UNCHECKED_CAST") (app.spirit.identity.Json.parse(connection.inputStream.bufferedReader().readText()) as? Map<String, Any?>)
                404, 410 -> emptyMap()
                else -> null
            }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    private companion object {
        const val CHANNEL = "messages"
        const val NOTIFICATION_ID = 1
    }
}
