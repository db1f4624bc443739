// Stand-in for the measure policy of Compose's selection SimpleLayout
// (androidx.compose.foundation.text.selection): children stacked at the top start (nothing is
// measured here).
package androidx.compose.foundation.text.selection

import androidx.compose.ui.layout.MeasurePolicy

class `SimpleLayoutKt$SimpleLayout$1$1` private constructor() : MeasurePolicy {
    companion object {
        @JvmField val INSTANCE = `SimpleLayoutKt$SimpleLayout$1$1`()
    }
}
