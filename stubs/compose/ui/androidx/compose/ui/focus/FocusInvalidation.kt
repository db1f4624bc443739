// Stand-in for Compose's focus system internals (androidx.compose.ui.focus): focus states, focus
// target and focus event nodes, the focus owner, and the invalidation manager that queues nodes whose
// focus changed. The queues keep the open-addressing layout compiled code scans (elements in slots,
// one metadata byte a slot: below 128 for a used slot, 0x80 for an empty one, eight a word, the
// last group seven, a closing word not scanned). Nothing here moves focus by itself.
package androidx.compose.ui.focus

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.LayoutNode

enum class FocusStateImpl { Active, ActiveParent, Captured, Inactive }

interface FocusEventModifierNode {
    fun onFocusEvent(focusState: FocusStateImpl)
}

open class FocusTargetNode(var layoutNode: LayoutNode? = null) : Modifier.Node() {
    var focusState: FocusStateImpl = FocusStateImpl.Inactive
    var invalidations: Int = 0
        private set
    fun invalidateFocus() { invalidations++ }
    fun requestFocus(): Boolean { focusState = FocusStateImpl.Active; return true }
    fun requireLayoutNode(): LayoutNode = checkNotNull(layoutNode) { "Cannot obtain node coordinator. Is the Modifier.Node attached?" }
}

class FocusOwner(val rootFocusNode: FocusTargetNode = FocusTargetNode()) {
    var activeFocusTargetNode: FocusTargetNode? = null
    var hasOwnerFocus: Boolean = true
        private set
    fun clearOwnerFocus() { hasOwnerFocus = false; activeFocusTargetNode = null }
}

/** A set whose elements and metadata are laid out as compiled code scans them. */
class FocusNodeQueue<T : Any> {
    private val items = LinkedHashSet<T>()
    var elements: Array<Any?> = arrayOfNulls(8)
        private set
    var metadata: LongArray = LongArray(2) { EmptyGroup }
        private set

    fun add(element: T): Boolean = items.add(element).also { rebuild() }
    operator fun contains(element: Any?): Boolean = element in items
    fun remove(element: Any?): Boolean = items.remove(element).also { rebuild() }
    fun clear() { items.clear(); rebuild() }

    private fun rebuild() {
        val groups = maxOf(1, (items.size + 8) / 8)
        val slots = arrayOfNulls<Any?>(groups * 8)
        items.forEachIndexed { i, e -> slots[i] = e }
        elements = slots
        metadata = LongArray(groups + 1) { group ->
            var word = 0L
            for (slot in 7 downTo 0) {
                val used = group < groups && group * 8 + slot < items.size
                word = (word shl 8) or (if (used) 0L else 0x80L)
            }
            word
        }
    }

    private companion object { const val EmptyGroup = -0x7f7f7f7f7f7f7f80L }
}

class FocusInvalidationManager(val focusOwner: FocusOwner) {
    val focusTargetNodes = FocusNodeQueue<FocusTargetNode>()
    val focusEventNodes = FocusNodeQueue<Any>()
    var isInvalidationScheduled: Boolean = false
}
