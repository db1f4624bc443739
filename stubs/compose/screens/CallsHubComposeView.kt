// Stand-in for Compose UI's AbstractComposeView (androidx.compose.ui.platform): the Android view that
// hosts a composition and disposes it; the app's hub WebRtcAudioEngineAction (kind 11) detaches its
// listeners.
package androidx.compose.ui.platform

import android.content.Context
import android.widget.FrameLayout

abstract class AbstractComposeView(context: Context) : FrameLayout(context) {
    var composed: Boolean = true
        private set

    /** Drops the composition this view hosts. */
    fun disposeComposition() { composed = false }
}
