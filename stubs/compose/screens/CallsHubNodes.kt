// Stand-in for Compose UI's layout-node internals (androidx.compose.ui.node) that the optimizer merged
// into the app's hub WebRtcAudioEngineAction (kinds 5, 9, 10): a placeable's cache of ruler scopes and a
// node coordinator's graphics-layer bookkeeping (the last shape, clip and outline bounds it applied).
// Nothing is laid out or drawn.
package androidx.compose.ui.node

import androidx.collection.MutableScatterMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.Ruler

open class LookaheadCapablePlaceable {
    /** A ruler block's scope; [coordinatesAccessed] records whether the block read coordinates. */
    class ResettableRulerScope(val placeable: LookaheadCapablePlaceable) {
        var coordinatesAccessed = false
    }

    @Suppress("PropertyName")
    var _rulerScopes: MutableScatterMap<Ruler, ResettableRulerScope>? = null
}

open class NodeCoordinator(val layoutNode: LayoutNode) : LookaheadCapablePlaceable() {
    var lastShape: Shape = RectangleShape
    var lastClip: Boolean = false
    var graphicsOutlineBoundsCache: Rect? = null
    var lastOutlineBounds: Rect? = null
    var wasLayerBlockInvoked: Boolean = false

    companion object {
        @JvmStatic val graphicsLayerScope = ReusableGraphicsLayerScope()
    }
}
