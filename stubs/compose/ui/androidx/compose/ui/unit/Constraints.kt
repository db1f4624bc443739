// Stand-in for Compose's layout constraints (androidx.compose.ui.unit.Constraints): here only the
// largest size, packed as a long with the width in the high 32 bits and the height in the low 32.
package androidx.compose.ui.unit

class Constraints(val value: Long) {
    val maxWidth: Int get() = getMaxWidth_impl(value)

    companion object {
        const val Infinity = Int.MAX_VALUE

        @JvmStatic fun getMaxWidth_impl(value: Long): Int = (value shr 32).toInt()
    }
}
