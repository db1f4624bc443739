// Stand-in for Compose's Modifier.Node attachment (androidx.compose.ui.node): a modifier node is
// attached while it sits on a layout node of the tree; requireLayoutNode gives that layout node.
package androidx.compose.ui.node

open class AttachableNode(var layoutNode: LayoutNode? = null) {
    val isAttached: Boolean get() = layoutNode != null
}

fun AttachableNode.requireLayoutNode(): LayoutNode =
    checkNotNull(layoutNode) { "Cannot obtain node coordinator. Is the Modifier.Node attached?" }
