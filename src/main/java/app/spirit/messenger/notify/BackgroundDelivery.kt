/*
 * Background delivery as a whole: the checks the wakeup paths run, the wakeup routes announced to
 * the relay (mailbox id to route id), reconciling the routes with the account's mailboxes, turning
 * push wakeups off, and wiping what was kept for them when the account goes.
 */
package app.spirit.messenger.notify

import android.content.Context
import app.spirit.messenger.data.AppConfig
import app.spirit.messenger.data.IssuePeekTokens
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.clearWakeRoutes
import app.spirit.messenger.ui.ChatRouteLambda21
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.Store
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BackgroundDelivery {
    /** The routes the relay was told of, by mailbox id. */
    @JvmField
    val announcedRoutes: MutableMap<String, String> = ConcurrentHashMap()

    @JvmStatic
    fun check(context: Context, config: AppConfig): BackgroundCheck = BackgroundCheck(context.applicationContext, config)

    /**
     * Keeps a peek token for each mailbox that notifies (the checks of a locked phone use them), then
     * registers routes for new mailboxes, drops those of mailboxes left, announces what changed.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    suspend fun reconcile(context: Context, messenger: Messenger) {
        val store = NotificationStore(context.applicationContext)
        val notifying = messenger.work { messenger.notifyingBoxes().map { it.id.value } }
        val issued = IssuePeekTokens(messenger, store.read().map { it.mailboxId }.filterTo(HashSet()) { it in notifying })()
        store.update { boxes -> ChatRouteLambda21(LinkedHashMap(issued), notifying.toSet(), emptyMap<Any?, Char>(), notifying, 7)(boxes) as List<PeekBox> }
        syncPushRoutes(context, messenger)
    }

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

/** The routes of stored boxes whose mailbox the account no longer has, by mailbox id. */
fun leaving(boxes: List<PeekBox>, mailboxIds: Set<String>): Map<String, WakeupClient.Route> =
    boxes.filter { it.mailboxId !in mailboxIds && it.routeId != null }
        .associate { it.mailboxId to WakeupClient.Route(it.routeId!!, it.routeSecret ?: "") }

/**
 * Forgets the given mailbox-to-route entries locally and, when the build has a wakeup URL, asks
 * the wakeup service to drop each route first. An empty map does nothing.
 */
suspend fun dropRoutes(routes: Map<String, WakeupClient.Route>) {
    if (routes.isEmpty()) return
    val wakeup = OrderRules.fromBuild()?.wakeupUrl
    // Without a wakeup URL there is no service to call, so only the local announced-route entries
    // are removed.
    if (wakeup == null) {
        routes.keys.forEach { BackgroundDelivery.announcedRoutes.remove(it) }
        return
    }
    val client = WakeupClient(wakeup)
    routes.values.forEach {
        // Each drop runs on the IO dispatcher, and a failure is ignored, so one bad route does not
        // stop the others or the local cleanup after the loop.
        runCatching { withContext(Dispatchers.IO) { client.deleteRoute(it) } }
    }
    routes.keys.forEach { BackgroundDelivery.announcedRoutes.remove(it) }
}

/**
 * Registers wakeup routes for mailboxes that have none, drops routes of mailboxes that were left
 * and announces the routes that changed.
 */
suspend fun syncPushRoutes(context: Context, messenger: Messenger) {
    val appContext = context.applicationContext
    val settings = Store(appContext, 1.toByte())
    // Nothing happens unless the push_wakeups setting is on. Every early return below leaves a
    // problem message in settings instead.
    if (!settings.store.getBoolean("push_wakeups", false)) return
    val config = OrderRules.fromBuild()
    val wakeupUrl = config?.wakeupUrl
    if (wakeupUrl == null || config?.fcm == null) {
        settings.setPushProblem("Not available in this build.")
        return
    }
    val token: String = try {
        FcmWakeupProvider.token(appContext)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        settings.setPushProblem("Google Play services isn't available on this phone, so this option can't work here.")
        return
    }
    val notificationStore = NotificationStore(appContext)
    val client = WakeupClient(wakeupUrl)
    val mailboxIds: Set<String> = messenger.work { messenger.mailboxIds() }
    val peekBoxes: List<PeekBox> = notificationStore.read()
    // unrouted holds the mailboxes still present that have no route yet. stale holds the route
    // values that leaving returns for these boxes and mailbox ids.
    val unrouted = peekBoxes.filter { it.mailboxId in mailboxIds && it.routeId == null }.map { it.mailboxId }
    val stale = leaving(peekBoxes, mailboxIds).values.toList()
    // Stale routes are dropped on the IO dispatcher, and failures are ignored so that registration
    // still runs.
    for (route in stale) {
        runCatching { withContext(Dispatchers.IO) { client.deleteRoute(route) } }
    }
    val registered = HashMap<String, WakeupClient.Route>()
    // One route is registered per entry of unrouted, keyed by that entry. A failure
    // sets a retry message but does not stop the remaining registrations.
    for (mailboxId in unrouted) {
        try {
            registered[mailboxId] = withContext(Dispatchers.IO) { client.register(token) } ?: continue
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            settings.setPushProblem("Couldn't reach the wakeup service. Spirit will try again.")
        }
    }
    // The stored boxes are rewritten in one update. Boxes of mailboxes no longer present are
    // removed, and each newly registered mailbox gets its route id and secret.
    notificationStore.update { boxes ->
        boxes.filter { it.mailboxId in mailboxIds }
            .map { box -> registered[box.mailboxId]?.let { route -> box.copy(routeId = route.routeId, routeSecret = route.routeSecret) } ?: box }
    }
    val routes = notificationStore.read()
        .mapNotNull { box -> box.routeId?.let { routeId -> box.mailboxId to routeId } }
        .toMap()
    val announced = BackgroundDelivery.announcedRoutes
    // Only routes that differ from what BackgroundDelivery already announced are sent. Only the
    // entries that setWakeRoutes returns are recorded as announced.
    val unannounced = routes.filter { (mailboxId, routeId) -> announced[mailboxId] != routeId }
    val announcedNow: Map<String, String> = messenger.setWakeRoutes(unannounced)
    BackgroundDelivery.announcedRoutes.putAll(announcedNow)
    // The problem message is cleared when at least one registration succeeded, even if others
    // failed, or when there was nothing to register.
    if (registered.isNotEmpty() || unrouted.isEmpty()) {
        settings.setPushProblem(null)
    }
}
