// Stand-in for Jetpack Compose UI Color (androidx.compose.ui.graphics): the real sRGB layout, ARGB in
// the high 32 bits of a ULong.
package androidx.compose.ui.graphics

@JvmInline
value class Color(val value: ULong) {
    private val argb: Int get() = (value shr 32).toInt()
    val alpha: Float get() = ((argb ushr 24) and 0xff) / 255f
    val red: Float get() = ((argb shr 16) and 0xff) / 255f
    val green: Float get() = ((argb shr 8) and 0xff) / 255f
    val blue: Float get() = (argb and 0xff) / 255f
    operator fun component1() = red
    operator fun component2() = green
    operator fun component3() = blue
    operator fun component4() = alpha
    fun copy(alpha: Float = this.alpha, red: Float = this.red, green: Float = this.green, blue: Float = this.blue): Color =
        Color(red, green, blue, alpha)
    override fun toString() = "Color(%08X)".format(argb)

    companion object {
        val Black = Color(0xFF000000)
        val White = Color(0xFFFFFFFF)
        val Transparent = Color(0x00000000)
        val Red = Color(0xFFFF0000)
        val Gray = Color(0xFF888888)
        val Unspecified = Color(0UL)
        /** copy(alpha =) under its compiled default-argument name. */
        @JvmStatic fun `copy_wmQWz5c$default`(color: Color, alpha: Float): Color = color.copy(alpha = alpha)
    }
}

private fun channel(x: Float) = (x.coerceIn(0f, 1f) * 255f + 0.5f).toInt()

fun Color(color: Long): Color = Color((color and 0xffffffffL).toULong() shl 32)
fun Color(color: Int): Color = Color(color.toLong())
fun Color(red: Int, green: Int, blue: Int, alpha: Int = 0xFF): Color =
    Color(((alpha and 0xff) shl 24) or ((red and 0xff) shl 16) or ((green and 0xff) shl 8) or (blue and 0xff))
fun Color(red: Float, green: Float, blue: Float, alpha: Float = 1f): Color =
    Color(channel(red), channel(green), channel(blue), channel(alpha))

fun Color.toArgb(): Int = (value shr 32).toInt()

/** The boxed color of a packed value (Java callers: the box-impl of the value class). */
@JvmName("box_impl") fun boxImpl(packed: Long): Color? = Color(packed.toULong())

/** Color.toArgb under its compiled name (Java callers). */
fun toArgb_8_81llA(color: Long): Int = (color ushr 32).toInt()

/** A framework Paint behind a Compose paint. */
interface Paint { fun asFrameworkPaint(): android.graphics.Paint }
fun Paint(): Paint = object : Paint { private val p = android.graphics.Paint(); override fun asFrameworkPaint() = p }

val RectangleShape: Shape = object : Shape {
    override fun createOutline(size: androidx.compose.ui.geometry.Size, layoutDirection: androidx.compose.ui.unit.LayoutDirection, density: androidx.compose.ui.unit.Density): Outline =
        Outline.Rectangle(androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height))
}
