/*
 * Provides two helpers: one suspends while the update installs off the caller's thread, the other
 * toggles a WorkManager receiver.
 */
package app.spirit.messenger.ui

import android.content.ComponentName
import android.content.Context

import androidx.work.impl.background.systemalarm.RescheduleReceiver
import androidx.work.impl.utils.PackageManagerHelper

import app.spirit.messenger.update.Updater

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the update install on the IO dispatcher. */
suspend fun Updater.installUpdate(context: android.content.Context) {
    // Suspends the caller until install finishes on an IO thread.
    withContext(Dispatchers.IO) {
        Updater.install(context)
    }
}

/**
 * Enables or disables WorkManager's RescheduleReceiver component in the package manager, according
 * to enabled.
 */
internal fun setRescheduleReceiverEnabled(context: Context, enabled: Boolean) {
    PackageManagerHelper.setComponentEnabled(
        context.packageManager,
        ComponentName(context, RescheduleReceiver::class.java),
        enabled,
    )
}
