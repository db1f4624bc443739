// Stand-in for Jetpack Compose UI geometry (androidx.compose.ui.geometry): two floats packed in a
// long (x or width in the high 32 bits), and rectangles with public fields.
package androidx.compose.ui.geometry

internal fun packFloats(a: Float, b: Float): Long = (a.toRawBits().toLong() shl 32) or (b.toRawBits().toLong() and 0xffffffffL)
internal fun high(p: Long) = Float.fromBits((p shr 32).toInt())
internal fun low(p: Long) = Float.fromBits(p.toInt())

@JvmInline value class Offset(val packedValue: Long) {
    val x: Float get() = high(packedValue)
    val y: Float get() = low(packedValue)
    operator fun plus(o: Offset) = Offset(x + o.x, y + o.y)
    operator fun minus(o: Offset) = Offset(x - o.x, y - o.y)
    operator fun times(f: Float) = Offset(x * f, y * f)
    operator fun unaryMinus() = Offset(-x, -y)
    companion object { val Zero = Offset(0f, 0f); val Unspecified = Offset(Float.NaN, Float.NaN) }
}
fun Offset(x: Float, y: Float) = Offset(packFloats(x, y))

@JvmInline value class Size(val packedValue: Long) {
    val width: Float get() = high(packedValue)
    val height: Float get() = low(packedValue)
    val minDimension: Float get() = minOf(width, height)
    val maxDimension: Float get() = maxOf(width, height)
    val center: Offset get() = Offset(width / 2, height / 2)
    companion object { val Zero = Size(0f, 0f); val Unspecified = Size(Float.NaN, Float.NaN) }
}
fun Size(width: Float, height: Float) = Size(packFloats(width, height))

@JvmInline value class CornerRadius(val packedValue: Long) {
    val x: Float get() = high(packedValue)
    val y: Float get() = low(packedValue)
    companion object { val Zero = CornerRadius(0f, 0f) }
}
fun CornerRadius(x: Float, y: Float = x) = CornerRadius(packFloats(x, y))

class Rect(@JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float) {
    val width get() = right - left
    val height get() = bottom - top
    val center get() = Offset((left + right) / 2, (top + bottom) / 2)
    fun translate(offset: Offset) = Rect(left + offset.x, top + offset.y, right + offset.x, bottom + offset.y)
    companion object { @JvmField val Zero = Rect(0f, 0f, 0f, 0f) }
    override fun toString() = "Rect($left, $top, $right, $bottom)"
}

class RoundRect(
    @JvmField val left: Float, @JvmField val top: Float, @JvmField val right: Float, @JvmField val bottom: Float,
    @JvmField val topLeftCornerRadius: Long = 0L, @JvmField val topRightCornerRadius: Long = 0L,
    @JvmField val bottomRightCornerRadius: Long = 0L, @JvmField val bottomLeftCornerRadius: Long = 0L,
)
