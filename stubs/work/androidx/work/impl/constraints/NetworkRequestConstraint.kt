// Stand-in for WorkManager's network-request constraint callback (androidx.work.impl.constraints): the
// network callback one constraint controller registers, and the controller's log tag. The app's hub
// WebRtcAudioEngineAction (kind 12) unregisters it. No constraint is tracked here.
package androidx.work.impl.constraints

import android.net.ConnectivityManager

const val TAG = "WM-NetworkRequestConstraintController"

class IndividualNetworkCallback : ConnectivityManager.NetworkCallback()
