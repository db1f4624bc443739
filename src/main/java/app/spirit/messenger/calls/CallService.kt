/*
 * Runs as a foreground service for the length of an audio call. It posts a low-importance ongoing
 * notification. Tapping it reopens the main activity, and its End call action sends this same
 * service an END intent. The END intent is checked first: it launches hangup on the current
 * coordinator's scope, if there is one, and returns without touching the notification.
 */
package app.spirit.messenger.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import app.spirit.messenger.ApiModelOutline2
import app.spirit.messenger.MainActivity
import app.spirit.messenger.staging.R
import kotlinx.coroutines.launch

class CallService: Service() {

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "app.spirit.messenger.call.END") {
            val coordinator = Calls.coordinator
            if (coordinator != null) {
                coordinator.scope.launch { coordinator.hangupCall() }
            }
            return START_NOT_STICKY
        }
        val manager = this.getSystemService(NotificationManager::class.java)

         // Creating a channel that already exists only updates its name and description, so
         // running this on every start is allowed.
         manager?.createNotificationChannel(NotificationChannel("call", "Calls in progress",
            NotificationManager.IMPORTANCE_LOW).apply {
             this.description = "Shown while a Spirit audio call is in progress. Never shows who you're talking to."
             this.setShowBadge(false)
         })
        val appIntent = PendingIntent.getActivity(this, 0,
            MainActivity::class
                .java
                .let { Intent(this, it) }
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that already
        // exists.
        val endIntent = PendingIntent.getService(this, 1, Intent(this, CallService::class.java).setAction("app.spirit.messenger.call.END"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification =
            run {
                Notification.Builder(this, "call") }
                .setSmallIcon(R.drawable.ic_stat_spirit)
                .setContentTitle("Spirit audio call")
                .setContentIntent(appIntent)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(Notification.Action.Builder(null, "End call", endIntent).build())
                .build()
        // API 30 and above and API 29 each go through their own helper. Older versions call
        // startForeground directly with notification id 7.
        if (Build.VERSION.SDK_INT >= 30) {
            ApiModelOutline2.startCallForegroundWithMicrophone(this, notification)
        } else if (Build.VERSION.SDK_INT >= 29) {
            ApiModelOutline2.startCallForeground(this, notification)
        } else {
            this.startForeground(7, notification)
        }
        // START_NOT_STICKY means the system will not recreate the service after it kills it.
        return START_NOT_STICKY
    }
}
