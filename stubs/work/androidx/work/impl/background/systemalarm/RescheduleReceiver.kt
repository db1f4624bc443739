// Stand-in for WorkManager's RescheduleReceiver (the receiver WorkManager enables so its jobs are
// scheduled again after a reboot or clock change). The scheduler itself is a stand-in, so a
// broadcast has nothing to reschedule; the app only switches this component on and off.
package androidx.work.impl.background.systemalarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}
