/*
 * The Firebase side of push wakeups: the push token this install is reached by, a new token handed
 * out by Firebase (the routes are registered again under it), and a wakeup message, which runs one
 * background check.
 */
package app.spirit.messenger.notify

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.Store
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object FcmWakeupProvider {
    /** This install's push token; throws when push is not available on the device. */
    @JvmStatic
    suspend fun token(context: Context): String = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) cont.resume(task.result) else cont.resumeWithException(task.exception ?: IllegalStateException("no push token"))
        }
    }

    /**
     * The routes were registered under the old token: they are dropped, with what was announced,
     * so the next reconcile (every refresh runs one) registers them again under [token].
     */
    @JvmStatic
    fun onNewToken(context: Context, token: String) {
        if (!Store(context, 1).store.getBoolean("push_wakeups", false)) return
        NotificationStore(context).update { boxes -> boxes.map { it.copy(routeId = null, routeSecret = null) } }
        BackgroundDelivery.announcedRoutes.clear()
    }

    /**
     * A wakeup message: one background check through [Wakeups], the wakeup entry point, which
     * counts it for the notification health and the diagnostics ([check] is the one it builds
     * from the same build settings).
     */
    @JvmStatic
    suspend fun handleWakeup(context: Context, check: BackgroundCheck): BackgroundCheck.Outcome? = Wakeups.onWakeup(context, "push")
}
