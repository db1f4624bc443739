// Stand-in for Compose UI's internal ReusableGraphicsLayerScope (androidx.compose.ui.graphics): the
// graphics-layer block the app's merged lambda sets (SpiritLogoLambda1 id 19) reads and writes only its
// compositing flag and the mask of changed fields; the stand-in draws nothing, so they are plain fields.
// The hub WebRtcAudioEngineAction (kind 10) also reads the layer's shape, clip, size, direction and
// density and stores the outline made from them.
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class ReusableGraphicsLayerScope {
    var compositingStrategy: Boolean = false
    var mutatedFields: Int = 0
    var shape: Shape = RectangleShape
    var clip: Boolean = false
    var size: Size = Size.Zero
    var layoutDirection: LayoutDirection = LayoutDirection.Ltr
    var graphicsDensity: Density = object : Density { override val density = 1f }
    var outline: Outline? = null
}
