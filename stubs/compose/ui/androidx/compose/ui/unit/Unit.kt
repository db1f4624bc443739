// Stand-in for Jetpack Compose UI units (androidx.compose.ui.unit), with the real bit layouts: Dp is
// a float, TextUnit packs its unit type above the 32 float bits, IntOffset/IntSize pack x/width high.
package androidx.compose.ui.unit

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
    operator fun plus(other: Dp) = Dp(value + other.value)
    operator fun minus(other: Dp) = Dp(value - other.value)
    operator fun unaryMinus() = Dp(-value)
    operator fun times(other: Float) = Dp(value * other)
    operator fun times(other: Int) = Dp(value * other)
    operator fun div(other: Float) = Dp(value / other)
    operator fun div(other: Int) = Dp(value / other)
    override fun compareTo(other: Dp) = value.compareTo(other.value)
    override fun toString() = "$value.dp"
    companion object { val Unspecified = Dp(Float.NaN); val Hairline = Dp(0f); val Infinity = Dp(Float.POSITIVE_INFINITY) }
}

val Int.dp: Dp get() = Dp(toFloat())
val Float.dp: Dp get() = Dp(this)
val Double.dp: Dp get() = Dp(toFloat())
operator fun Float.times(other: Dp) = Dp(this * other.value)
operator fun Int.times(other: Dp) = Dp(this * other.value)
fun min(a: Dp, b: Dp): Dp = if (a <= b) a else b
fun max(a: Dp, b: Dp): Dp = if (a >= b) a else b

internal const val UNIT_SP = 0x1_0000_0000L
internal const val UNIT_EM = 0x2_0000_0000L

/** Packs a unit type (bits 32..39) with a float value (low 32 bits). */
fun pack(unitType: Long, v: Float): Long = unitType or (v.toRawBits().toLong() and 0xffffffffL)

@JvmInline
value class TextUnit(val packedValue: Long) {
    val rawType: Long get() = packedValue and 0xff00000000L
    val type: TextUnitType get() = TextUnitType(rawType)
    val value: Float get() = Float.fromBits((packedValue and 0xffffffffL).toInt())
    val isSp: Boolean get() = rawType == UNIT_SP
    val isEm: Boolean get() = rawType == UNIT_EM
    operator fun unaryMinus(): TextUnit = TextUnit(pack(rawType, -value))
    operator fun times(other: Float): TextUnit = TextUnit(pack(rawType, value * other))
    override fun toString() = when (rawType) { UNIT_SP -> "$value.sp"; UNIT_EM -> "$value.em"; else -> "Unspecified" }
    companion object {
        val Unspecified = TextUnit(pack(0L, Float.NaN))
        /** The value of a packed TextUnit (called from Java). */
        @JvmStatic fun getValue_impl(packedValue: Long): Float = TextUnit(packedValue).value
    }
}

@JvmInline value class TextUnitType(val type: Long) { companion object { val Sp = TextUnitType(UNIT_SP); val Em = TextUnitType(UNIT_EM); val Unspecified = TextUnitType(0) } }

val Int.sp: TextUnit get() = TextUnit(pack(UNIT_SP, toFloat()))
val Float.sp: TextUnit get() = TextUnit(pack(UNIT_SP, this))
val Double.sp: TextUnit get() = TextUnit(pack(UNIT_SP, toFloat()))
val Int.em: TextUnit get() = TextUnit(pack(UNIT_EM, toFloat()))
val Float.em: TextUnit get() = TextUnit(pack(UNIT_EM, this))
val Double.em: TextUnit get() = TextUnit(pack(UNIT_EM, toFloat()))

@JvmInline value class IntOffset(val packedValue: Long) {
    constructor(x: Int, y: Int) : this((x.toLong() shl 32) or (y.toLong() and 0xffffffffL))
    val x: Int get() = (packedValue shr 32).toInt()
    val y: Int get() = packedValue.toInt()
    companion object { val Zero = IntOffset(0, 0) }
}

@JvmInline value class IntSize(val packedValue: Long) {
    constructor(width: Int, height: Int) : this((width.toLong() shl 32) or (height.toLong() and 0xffffffffL))
    val width: Int get() = (packedValue shr 32).toInt()
    val height: Int get() = packedValue.toInt()
    companion object { val Zero = IntSize(0, 0) }
}

class IntRect(@JvmField val left: Int, @JvmField val top: Int, @JvmField val right: Int, @JvmField val bottom: Int) {
    val width get() = right - left
    val height get() = bottom - top
}

enum class LayoutDirection { Ltr, Rtl }

interface Density {
    val density: Float
    val fontScale: Float get() = 1f
    fun Dp.toPx(): Float = value * density
    fun Dp.roundToPx(): Int = Math.round(toPx())
    fun TextUnit.toPx(): Float = value * density * fontScale
    fun Int.toDp(): Dp = Dp(this / density)
    fun Float.toDp(): Dp = Dp(this / density)
    /** Dp.toPx under its mangled name (Java callers). */
    fun toPx_0680j_4(dp: Float): Float = dp * density
}

fun Density(density: Float, fontScale: Float = 1f): Density = object : Density {
    override val density = density
    override val fontScale = fontScale
}

object InlineClassHelperKt {
    @JvmStatic fun throwIllegalArgumentException(message: String): Nothing = throw IllegalArgumentException(message)
}
