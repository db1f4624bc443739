// Stand-in for Jetpack Compose UI text (androidx.compose.ui.text): style values, fonts, input options
// and transformations, kept as plain data (no text layout).
package androidx.compose.ui.text

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit

class PlatformTextStyle(val includeFontPadding: Boolean = true)
class PlatformParagraphStyle(val includeFontPadding: Boolean = true)

data class TextStyle(
    val color: Color = Color.Unspecified,
    val fontSize: TextUnit = TextUnit.Unspecified,
    val fontWeight: FontWeight? = null,
    val fontStyle: FontStyle? = null,
    val fontFamily: FontFamily? = null,
    val letterSpacing: TextUnit = TextUnit.Unspecified,
    val textDecoration: TextDecoration? = null,
    val textAlign: TextAlign = TextAlign.Unspecified,
    val lineHeight: TextUnit = TextUnit.Unspecified,
    val platformStyle: PlatformTextStyle? = null,
    val lineHeightStyle: LineHeightStyle? = null,
    val fontFeatureSettings: String? = null,
) {
    fun merge(other: TextStyle?): TextStyle = other ?: this
    companion object {
        val Default = TextStyle()
        /** copy(color =) under its compiled default-argument name (mask bit 0 clear: the colour is given; the other arguments were not kept by the callers). */
        @JvmStatic fun `copy_p1EtxEg$default`(style: TextStyle, color: Color, unused: Any?, mask: Int): TextStyle = if (mask and 1 == 0) style.copy(color = color) else style
        @JvmStatic fun `copy_p1EtxEg$default`(style: TextStyle, color: Long, unused: Any?, mask: Int): TextStyle = `copy_p1EtxEg$default`(style, Color(color.toULong()), unused, mask)
    }
}

class AnnotatedString(val text: String) : CharSequence by text {
    override fun toString() = text
    operator fun plus(other: AnnotatedString) = AnnotatedString(text + other.text)
    class Builder(capacity: Int = 16) {
        private val sb = StringBuilder(capacity)
        constructor(text: AnnotatedString) : this() { sb.append(text.text) }
        fun append(text: String) { sb.append(text) }
        fun append(text: AnnotatedString) { sb.append(text.text) }
        fun toAnnotatedString() = AnnotatedString(sb.toString())
    }
}

@JvmInline value class TextRange(val packedValue: Long) {
    val start: Int get() = (packedValue shr 32).toInt()
    val end: Int get() = packedValue.toInt()
    val collapsed: Boolean get() = start == end
    val min: Int get() = minOf(start, end)
    val max: Int get() = maxOf(start, end)
}
fun TextRange(start: Int, end: Int = start) = TextRange((start.toLong() shl 32) or (end.toLong() and 0xffffffffL))
