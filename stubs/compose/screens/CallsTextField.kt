// Stand-in for Compose foundation's text-field internals (androidx.compose.foundation.text) that the app's
// hubs CallsLambda5 and CallCoordinatorMute use: which selection handles show, the legacy field state's
// change callback, and R8's lambda that starts a long-press drag on its selection observer.
package androidx.compose.foundation.text

import androidx.compose.foundation.text.selection.MouseSelectionObserver
import androidx.compose.ui.text.input.TextFieldValue

enum class HandleState { None, Selection, Cursor }

class LegacyTextFieldState(var onValueChange: (TextFieldValue) -> Unit = {})

@Suppress("ClassName")
class `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`(@JvmField val `f$0`: MouseSelectionObserver)
