// Stand-in for Compose's node chain coordinators (androidx.compose.ui.node): a layout node's inner
// coordinator, whose tail node is attached with the layout node. Nothing is measured or placed
// here, so a position in the node is its position in the root.
package androidx.compose.ui.node

import androidx.compose.ui.geometry.Offset

class InnerNodeCoordinator(val layoutNode: LayoutNode) {
    val tail: AttachableNode = AttachableNode(layoutNode)
    fun localToRoot(relativeToLocal: Offset): Offset = relativeToLocal
}

class LayoutNodeChain(layoutNode: LayoutNode) {
    val innerCoordinator: InnerNodeCoordinator = InnerNodeCoordinator(layoutNode)
}

val LayoutNode.nodes: LayoutNodeChain get() = LayoutNodeChain(this)
