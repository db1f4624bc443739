// Stand-in for Compose UI's AbstractComposeView (androidx.compose.ui.platform): the Android view that
// hosts a composition; the app's hub WebRtcAudioEngineAction (kind 11) detaches its listeners.
package androidx.compose.ui.platform

import android.content.Context
import android.widget.FrameLayout

abstract class AbstractComposeView(context: Context) : FrameLayout(context)
