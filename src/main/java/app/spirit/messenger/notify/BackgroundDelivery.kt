/*
 * Background delivery as a whole: the checks the wakeup paths run, the wakeup routes announced to
 * the relay (mailbox id to route id), reconciling the routes with the account's mailboxes, turning
 * push wakeups off, and wiping what was kept for them when the account goes.
 */
package app.spirit.messenger.notify

import android.content.Context
import app.spirit.messenger.data.AppConfig
import app.spirit.messenger.data.Messenger
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.Store
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.dropRoutes
import kotlin.text.syncPushRoutes

object BackgroundDelivery {
    /** The routes the relay was told of, by mailbox id. */
    @JvmField
    val announcedRoutes: MutableMap<String, String> = ConcurrentHashMap()

    @JvmStatic
    fun check(context: Context, config: AppConfig): BackgroundCheck = BackgroundCheck(context.applicationContext, config)

    /** Registers routes for new mailboxes, drops those of mailboxes left, announces what changed. */
    @JvmStatic
    suspend fun reconcile(context: Context, messenger: Messenger) = syncPushRoutes(context, messenger)

    /**
     * Turns push wakeups off: the setting, the routes at the wakeup service and on the relay, and
     * the push token.
     */
    @JvmStatic
    suspend fun turnOffPush(context: Context, messenger: Messenger?) {
        val settings = Store(context, 1)
        settings.store.edit().putBoolean("push_wakeups", false).apply()
        settings.setPushProblem(null)
        val store = NotificationStore(context)
        val routes = store.read().mapNotNull { box ->
            val id = box.routeId ?: return@mapNotNull null
            box.mailboxId to WakeupClient.Route(id, box.routeSecret ?: "")
        }.toMap()
        dropRoutes(routes)
        store.update { boxes -> boxes.map { it.copy(routeId = null, routeSecret = null) } }
        messenger?.let { runCatching { it.clearWakeRoutes() } }
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }

    /** Forgets the peek boxes, the announced routes and the push settings. */
    @JvmStatic
    fun wipe(context: Context) {
        NotificationStore(context).destroy()
        announcedRoutes.clear()
        Store(context, 1).store.edit().remove("push_wakeups").remove("push_problem").apply()
    }
}
