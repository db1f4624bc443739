// Stand-in for Jetpack Compose UI text style values (androidx.compose.ui.text.style).
package androidx.compose.ui.text.style

@JvmInline value class TextAlign(val value: Int) {
    companion object { val Left = TextAlign(1); val Right = TextAlign(2); val Center = TextAlign(3); val Justify = TextAlign(4); val Start = TextAlign(5); val End = TextAlign(6); val Unspecified = TextAlign(Int.MIN_VALUE) }
}
@JvmInline value class TextOverflow(val value: Int) { companion object { val Clip = TextOverflow(1); val Ellipsis = TextOverflow(2); val Visible = TextOverflow(3) } }
class TextDecoration(val mask: Int) { companion object { @JvmField val None = TextDecoration(0); @JvmField val Underline = TextDecoration(1); @JvmField val LineThrough = TextDecoration(2) } }
enum class ResolvedTextDirection { Ltr, Rtl }

class LineHeightStyle(val alignment: Alignment, val trim: Trim) {
    @JvmInline value class Alignment(val topRatio: Float) { companion object { val Top = Alignment(0f); val Center = Alignment(0.5f); val Proportional = Alignment(-1f); val Bottom = Alignment(1f) } }
    @JvmInline value class Trim(val value: Int) { companion object { val FirstLineTop = Trim(1); val LastLineBottom = Trim(16); val Both = Trim(17); val None = Trim(0) } }
}
