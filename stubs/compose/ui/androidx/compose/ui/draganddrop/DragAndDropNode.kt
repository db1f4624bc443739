// Stand-in for Compose's DragAndDropNode (androidx.compose.ui.draganddrop): a drop target node
// attached to a layout node, with the size it was laid out at (no drag and drop runs here).
package androidx.compose.ui.draganddrop

import androidx.compose.ui.node.AttachableNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.IntSize

open class DragAndDropNode(layoutNode: LayoutNode? = null) : AttachableNode(layoutNode) {
    /** The node this modifier node delegates to: itself. */
    val node: DragAndDropNode get() = this
    var size: IntSize = IntSize.Zero
}
