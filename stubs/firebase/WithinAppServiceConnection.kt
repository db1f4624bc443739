// Stand-in for Firebase messaging's in-app service connection (com.google.firebase.messaging): a
// request to bind the messaging service for an intent, finished through its task source.
package com.google.firebase.messaging

import android.content.Intent
import com.google.android.gms.tasks.TaskCompletionSource

class WithinAppServiceConnection {
    class BindRequest(val intent: Intent) {
        val taskCompletionSource = TaskCompletionSource<Void?>()
    }
}
