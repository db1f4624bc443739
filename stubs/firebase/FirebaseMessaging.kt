// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which needs Google
// Play services: a plain host piece. The service class the app subclasses, the message it is handed,
// and a token that this process issues itself (kept until deleteToken) so the wakeup routes can be
// registered with the local wakeup service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

/** Subclassed by the app's wakeup service; the host (or a test) calls the two callbacks. */
abstract class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

/** A push message: its data payload. */
class RemoteMessage(val data: Map<String, String> = emptyMap())

class FirebaseMessaging private constructor() {
    @Volatile private var current: String? = null

    /** This install's push token, issued on first use (96 characters, in the shape push tokens take). */
    val token: Task<String>
        get() = Task.of(synchronized(this) { current ?: List(3) { UUID.randomUUID().toString().replace("-", "") }.joinToString("").also { current = it } })

    /** Drops the token; the next [token] read issues a new one. */
    fun deleteToken(): Task<Void?> {
        synchronized(this) { current = null }
        return Task.of(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
