/*
 * Handles Firebase messaging callbacks: a message builds a background check and hands it to
 * FcmWakeupProvider, and a new token is also passed to it. Both paths swallow exceptions.
 */
package app.spirit.messenger.notify

import app.spirit.messenger.data.OrderRules
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking

/** Receives Firebase wakeups while push wakeups are turned on. */
class SpiritWakeupService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val prefs = applicationContext.getSharedPreferences("spirit.notify", MODE_PRIVATE)
        // push_wakeups defaults to false, so messages are ignored until it is set.
        if (!prefs.getBoolean("push_wakeups", false)) return
        // Blocking keeps the message callback running until the check has finished.
        runBlocking {
            runCatching {
                // With no build config, nothing further is done.
                val config = OrderRules.fromBuild() ?: return@runCatching
                FcmWakeupProvider.handleWakeup(this@SpiritWakeupService, BackgroundDelivery.check(this@SpiritWakeupService, config))
            }
        }
    }

    override fun onNewToken(token: String) {
        runCatching { FcmWakeupProvider.onNewToken(this, token) }
    }
}
