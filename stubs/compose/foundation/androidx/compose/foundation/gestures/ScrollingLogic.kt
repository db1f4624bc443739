// Stand-in for Compose foundation's scroll dispatch (androidx.compose.foundation.gestures.ScrollingLogic
// and its nested-scroll scope) as the app's hub calls it: a delta along one axis, flipped when the
// logic is reversed, packed as an Offset and handed to the scrollable's consumer, which answers how
// much it took.
package androidx.compose.foundation.gestures

class ScrollingLogic(
    val vertical: Boolean = true,
    val reverseDirection: Boolean = false,
    private val consume: (Float) -> Float = { it },
) {
    /** The scope performScroll runs the consumer in; plain, it carries nothing. */
    val outerStateScope: Any = Any()

    fun reverseIfNeeded(value: Float): Float = if (reverseDirection) -value else value

    /** [value] on this logic's axis as a packed Offset (x in the high 32 bits, y in the low). */
    fun toOffset_tuRUvjQ(value: Float): Long =
        if (vertical) pack(0f, value) else pack(value, 0f)

    /** The packed Offset's component on this logic's axis. */
    fun toFloat_k_4lQ0M(offset: Long): Float =
        if (vertical) Float.fromBits(offset.toInt()) else Float.fromBits((offset ushr 32).toInt())

    /** Scrolls by [offset] and returns the consumed part as a packed Offset. */
    fun performScroll_3eAAhYA(scope: Any, offset: Long, source: Int): Long =
        toOffset_tuRUvjQ(consume(toFloat_k_4lQ0M(offset)))

    private fun pack(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
}

