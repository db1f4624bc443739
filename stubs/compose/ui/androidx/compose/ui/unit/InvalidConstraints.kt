// Stand-in for Compose's constraint checks (androidx.compose.ui.unit): the failure raised when a
// size can't be encoded in constraints, and the four-bound Constraints factory compiled code calls.
package androidx.compose.ui.unit

fun throwInvalidConstraintsSizeException(size: Int): Nothing =
    throw IllegalArgumentException("Can't represent a size of $size in Constraints")

/** Keeps the largest width and height, as the Constraints stand-in packs them. */
fun Constraints(minWidth: Int = 0, maxWidth: Int = Constraints.Infinity, minHeight: Int = 0, maxHeight: Int = Constraints.Infinity): Constraints =
    Constraints((maxWidth.toLong() shl 32) or (maxHeight.toLong() and 0xffffffffL))
