/*
 * Applies the background-receive setting. When disabled it hands off to push shutdown and returns
 * early. When enabled it saves the flag, clears any earlier problem text, fetches a token, then
 * reconciles if an identity is given.
 */
package app.spirit.messenger

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.notify.FcmWakeupProvider
import com.google.firebase.messaging.Store

/**
 * The "receive in the background" toggle.
 *
 * On: record the preference, make sure an FCM token exists, then reconcile so the
 * token reaches the server. Failures are surfaced via the push problem text.
 * Off: turn push off for this device.
 */
internal suspend fun MainActivity.setPushWakeups(
    enabled: Boolean,
    store: Store,
    identity: Messenger?,
) {
    if (!enabled) {
        // Hand the token back, clear it on this device → server stops waking us.
        BackgroundDelivery.turnOffPush(applicationContext, identity)
        return
    }
    store.store.edit().putBoolean("push_wakeups", true).apply()
    // Cleared before the token fetch, so only a failure from this attempt leaves problem text
    // behind.
    store.setPushProblem(null)

    // Make sure an FCM token exists (this is what the store is registered under),
    // then reconcile now so it reaches the server without waiting for a swipe.
    runCatching { FcmWakeupProvider.token(applicationContext) }
        .onFailure { store.setPushProblem("Google Play services isn't available on this phone, so this option can't work here.") }
    // With a null identity only the token is fetched. Reconcile failures are swallowed and set no
    // problem text.
    if (identity != null) {
        runCatching { BackgroundDelivery.reconcile(applicationContext, identity) }
    }
}
