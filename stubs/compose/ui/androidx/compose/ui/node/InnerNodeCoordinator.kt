// Stand-in for Compose's node chain coordinators (androidx.compose.ui.node): a layout node's inner
// coordinator, whose tail node is attached with the layout node. Nothing is measured or placed
// here, so a position in the node is its position in the root.
package androidx.compose.ui.node

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

class InnerNodeCoordinator(val layoutNode: LayoutNode) {
    val tail: AttachableNode = AttachableNode(layoutNode)
    fun localToRoot(relativeToLocal: Offset): Offset = relativeToLocal
}

/** A layout node's modifier chain: its inner coordinator and the first and last modifier nodes. */
class LayoutNodeChain(layoutNode: LayoutNode) {
    val innerCoordinator: InnerNodeCoordinator = InnerNodeCoordinator(layoutNode)
    val tail: Modifier.Node = Modifier.Node().apply { isAttached = true }
    val head: Modifier.Node get() = generateSequence(tail) { it.parent }.last()
}

/** The chain is kept with the node (among its recorded extras), so each read sees the same chain. */
val LayoutNode.nodes: LayoutNodeChain get() = extras.getOrPut("nodes") { LayoutNodeChain(this) } as LayoutNodeChain
