// Stand-in for Jetpack Compose pointer input (androidx.compose.ui.input.pointer): pointerInput records
// its block on the node's modifier; run against a PointerInputScope of a given size, the block's
// gesture detectors register their callbacks there, and tap/drag deliver positions to them.
package androidx.compose.ui.input.pointer

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

class PointerInputChange(val position: Offset, val pressed: Boolean = true) {
    var isConsumed: Boolean = false
        private set
    fun consume() { isConsumed = true }
}

/** The scope a pointer block runs in: the node's size, and the gesture callbacks it registered. */
open class PointerInputScope(val size: IntSize, override val density: Float = 1f) : Density {
    val handlers = HashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun tap(at: Offset) = (handlers["tap"] as? (Offset) -> Unit ?: throw AssertionError("No tap detector"))(at)

    @Suppress("UNCHECKED_CAST")
    fun dragHorizontally(to: Offset, amount: Float) =
        (handlers["horizontalDrag"] as? (PointerInputChange, Float) -> Unit ?: throw AssertionError("No horizontal drag detector"))(PointerInputChange(to), amount)
}

interface PointerInputEventHandler { suspend operator fun PointerInputScope.invoke() }

/** A pointerInput modifier element: its keys and block. */
class PointerInputElement(val keys: List<Any?>, val handler: suspend PointerInputScope.() -> Unit) : Modifier.Element

fun Modifier.pointerInput(key1: Any?, block: suspend PointerInputScope.() -> Unit): Modifier = then(PointerInputElement(listOf(key1), block))
fun Modifier.pointerInput(key1: Any?, key2: Any?, block: suspend PointerInputScope.() -> Unit): Modifier = then(PointerInputElement(listOf(key1, key2), block))
fun Modifier.pointerInput(vararg keys: Any?, block: suspend PointerInputScope.() -> Unit): Modifier = then(PointerInputElement(keys.toList(), block))
fun Modifier.pointerInput(key1: Any?, handler: PointerInputEventHandler): Modifier = then(PointerInputElement(listOf(key1)) { with(handler) { invoke() } })
fun Modifier.pointerInput(key1: Any?, key2: Any?, handler: PointerInputEventHandler): Modifier = then(PointerInputElement(listOf(key1, key2)) { with(handler) { invoke() } })
