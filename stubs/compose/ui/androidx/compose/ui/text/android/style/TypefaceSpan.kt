// Stand-in for Compose UI's Android typeface span (androidx.compose.ui.text.android.style): draws
// and measures the covered text in one Typeface.
package androidx.compose.ui.text.android.style

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class TypefaceSpan(val typeface: Typeface, @Suppress("UNUSED_PARAMETER") kind: Byte) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) { paint.typeface = typeface }
    override fun updateMeasureState(paint: TextPaint) { paint.typeface = typeface }
}
