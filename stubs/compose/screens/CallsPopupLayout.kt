// Stand-in for Compose UI's popup window view (androidx.compose.ui.window.PopupLayout): the view a popup's
// content is composed into and added to the window manager, with the parameters a recomposition hands it
// (the app's hub WebRtcAudioEngine$$ExternalSyntheticLambda6, id 1, updates them), and disposing its
// composition when it goes (ChatRouteViewDisposable). No window is shown here.
package androidx.compose.ui.window

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.unit.LayoutDirection

class PopupLayout(context: Context) : AbstractComposeView(context) {
    val windowManager: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    var onDismissRequest: (() -> Unit)? = null
        private set
    var properties: PopupProperties = PopupProperties()
        private set
    var testTag: String = ""
        private set
    var superLayoutDirection: LayoutDirection = LayoutDirection.Ltr
        private set
    fun updateParameters(onDismissRequest: (() -> Unit)?, properties: PopupProperties, testTag: String, layoutDirection: LayoutDirection) {
        this.onDismissRequest = onDismissRequest
        this.properties = properties
        this.testTag = testTag
        this.superLayoutDirection = layoutDirection
    }
}
