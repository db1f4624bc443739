// Stand-in for the facade R8 named androidx.compose.foundation.ImageKt, where compiled code finds
// the scroll statics: a remembered scroll state and the scroll modifier.
package androidx.compose.foundation

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

object ImageKt {
    @JvmStatic fun rememberScrollState(composer: Composer): ScrollState = androidx.compose.foundation.rememberScrollState()
    @JvmStatic fun `scroll$default`(modifier: Modifier, state: ScrollState, isVertical: Boolean): Modifier =
        if (isVertical) modifier.verticalScroll(state) else modifier.horizontalScroll(state)
}
