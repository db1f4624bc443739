// Stand-in for Jetpack Compose UI fonts (androidx.compose.ui.text.font): font resources by weight.
package androidx.compose.ui.text.font

class FontWeight(val weight: Int) : Comparable<FontWeight> {
    override fun compareTo(other: FontWeight) = weight.compareTo(other.weight)
    override fun equals(other: Any?) = other is FontWeight && other.weight == weight
    override fun hashCode() = weight
    override fun toString() = "FontWeight($weight)"
    companion object {
        @JvmField val Light = FontWeight(300)
        @JvmField val Normal = FontWeight(400)
        @JvmField val Medium = FontWeight(500)
        @JvmField val SemiBold = FontWeight(600)
        @JvmField val Bold = FontWeight(700)
    }
}

@JvmInline value class FontStyle(val value: Int) { companion object { val Normal = FontStyle(0); val Italic = FontStyle(1) } }

interface Font { val weight: FontWeight }
class ResourceFont(val resId: Int, override val weight: FontWeight, val style: FontStyle) : Font
fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font = ResourceFont(resId, weight, style)

abstract class FontFamily { companion object { val Default: FontFamily = FontListFontFamily(emptyList()) } }
class FontListFontFamily(val fonts: List<Font>) : FontFamily()
fun FontFamily(vararg fonts: Font): FontFamily = FontListFontFamily(fonts.toList())
