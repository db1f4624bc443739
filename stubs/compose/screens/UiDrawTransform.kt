// Stand-in for Compose UI's DrawContext.transform (androidx.compose.ui.graphics.drawscope): the transform
// a draw body scales before drawing and restores after (SpiritLogoLambda9's petals); the stand-in draws
// nothing, so the transform only keeps the scale last set.
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.geometry.Offset

class DrawTransform {
    var scaleX = 1f
    var scaleY = 1f
    fun scale(scaleX: Float, scaleY: Float, pivot: Offset) { this.scaleX = scaleX; this.scaleY = scaleY }
}

private val transforms = java.util.WeakHashMap<DrawContext, DrawTransform>()

val DrawContext.transform: DrawTransform get() = synchronized(transforms) { transforms.getOrPut(this) { DrawTransform() } }
