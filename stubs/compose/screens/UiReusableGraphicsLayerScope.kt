// Stand-in for Compose UI's internal ReusableGraphicsLayerScope (androidx.compose.ui.graphics): the
// graphics-layer block the app's merged lambda sets (SpiritLogoLambda1 id 19) reads and writes only its
// compositing flag and the mask of changed fields; the stand-in draws nothing, so they are plain fields.
package androidx.compose.ui.graphics

class ReusableGraphicsLayerScope {
    var compositingStrategy: Boolean = false
    var mutatedFields: Int = 0
}
