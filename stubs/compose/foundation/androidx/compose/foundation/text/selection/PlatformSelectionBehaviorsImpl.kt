// Stand-in for Compose's platform selection behaviours (androidx.compose.foundation.text.selection):
// what a text selection suggests for the kind of text selected; no smart selection runs here, so a
// selection stays as the person made it.
package androidx.compose.foundation.text.selection

import android.content.Context
import androidx.compose.ui.text.intl.LocaleList
import kotlin.coroutines.CoroutineContext

enum class SelectedTextType { EditableText, StaticText }

class PlatformSelectionBehaviorsImpl(
    val coroutineContext: CoroutineContext,
    val context: Context,
    val selectedTextType: SelectedTextType,
    val localeList: LocaleList?,
)
