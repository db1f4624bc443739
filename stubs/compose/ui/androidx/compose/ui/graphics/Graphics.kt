// Stand-in for Jetpack Compose UI graphics (androidx.compose.ui.graphics): brushes, shapes, outlines,
// paths, canvas and image bitmaps. Nothing is rendered; paths keep their points for their bounds.
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

abstract class Brush {
    companion object {
        fun horizontalGradient(vararg colorStops: Pair<Float, Color>, startX: Float = 0f, endX: Float = Float.POSITIVE_INFINITY): Brush =
            LinearGradient(colorStops.map { it.second }, colorStops.map { it.first }, Offset(startX, 0f), Offset(endX, 0f))
        fun horizontalGradient(colors: List<Color>, startX: Float = 0f, endX: Float = Float.POSITIVE_INFINITY): Brush = LinearGradient(colors, null, Offset(startX, 0f), Offset(endX, 0f))
        fun verticalGradient(colors: List<Color>, startY: Float = 0f, endY: Float = Float.POSITIVE_INFINITY): Brush = LinearGradient(colors, null, Offset(0f, startY), Offset(0f, endY))
        fun linearGradient(colors: List<Color>, start: Offset = Offset.Zero, end: Offset = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)): Brush = LinearGradient(colors, null, start, end)
        fun radialGradient(colors: List<Color>, center: Offset = Offset.Unspecified, radius: Float = Float.POSITIVE_INFINITY): Brush = RadialGradient(colors, center, radius)
        fun radialGradient(vararg colorStops: Pair<Float, Color>, center: Offset = Offset.Unspecified, radius: Float = Float.POSITIVE_INFINITY): Brush =
            RadialGradient(colorStops.map { it.second }, center, radius)
    }
}

class SolidColor(val value: Color) : Brush()
class LinearGradient(val colors: List<Color>, val stops: List<Float>?, val start: Offset, val end: Offset) : Brush()
class RadialGradient(val colors: List<Color>, val center: Offset, val radius: Float) : Brush()

interface Shape {
    fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline
    /** createOutline under its compiled name (Java callers). */
    fun createOutline_Pq9zytI(size: Long, layoutDirection: LayoutDirection, density: Density): Outline = createOutline(Size(size), layoutDirection, density)
}

sealed class Outline {
    class Rectangle(@JvmField val rect: Rect) : Outline()
    class Rounded(@JvmField val roundRect: RoundRect) : Outline() { @JvmField val roundRectPath: AndroidPath? = null }
    class Generic(@JvmField val path: Path) : Outline()
    /** The rect around the outline (a path's is not tracked: empty). */
    val bounds: Rect get() = when (this) { is Rectangle -> rect; is Rounded -> Rect(roundRect.left, roundRect.top, roundRect.right, roundRect.bottom); is Generic -> Rect.Zero }
}

interface Path {
    fun moveTo(x: Float, y: Float)
    fun lineTo(x: Float, y: Float)
    fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float)
    fun quadraticTo(x1: Float, y1: Float, x2: Float, y2: Float)
    fun close()
    fun reset()
    val bounds: Rect
}

fun Path(): Path = AndroidPath()

/** A path as its points (control points included, so the bounds are those of the hull). */
class AndroidPath : Path {
    private val xs = ArrayList<Float>()
    private val ys = ArrayList<Float>()
    private fun add(x: Float, y: Float) { xs.add(x); ys.add(y) }
    override fun moveTo(x: Float, y: Float) = add(x, y)
    override fun lineTo(x: Float, y: Float) = add(x, y)
    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) { add(x1, y1); add(x2, y2); add(x3, y3) }
    override fun quadraticTo(x1: Float, y1: Float, x2: Float, y2: Float) { add(x1, y1); add(x2, y2) }
    override fun close() {}
    override fun reset() { xs.clear(); ys.clear() }
    override val bounds: Rect get() = if (xs.isEmpty()) Rect.Zero else Rect(xs.min(), ys.min(), xs.max(), ys.max())
    val isEmpty: Boolean get() = xs.isEmpty()
}

interface Canvas {
    fun save() {}
    fun restore() {}
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {}
    fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, radiusX: Float, radiusY: Float, paint: Paint) {}
    fun drawPath(path: Path, paint: Paint) {}
}

@JvmInline value class StrokeCap(val value: Int) { companion object { val Butt = StrokeCap(0); val Round = StrokeCap(1); val Square = StrokeCap(2) } }
@JvmInline value class StrokeJoin(val value: Int) { companion object { val Miter = StrokeJoin(0); val Round = StrokeJoin(1); val Bevel = StrokeJoin(2) } }
@JvmInline value class BlendMode(val value: Int) { companion object { val SrcOver = BlendMode(3) } }

interface ImageBitmap { val width: Int; val height: Int }

/** An Android Bitmap as a Compose image bitmap (the same Bitmap comes back). */
class AndroidImageBitmap(val bitmap: android.graphics.Bitmap) : ImageBitmap {
    override val width get() = bitmap.width
    override val height get() = bitmap.height
}

fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap = AndroidImageBitmap(this)
fun ImageBitmap.asAndroidBitmap(): android.graphics.Bitmap = (this as AndroidImageBitmap).bitmap

interface GraphicsLayerScope : Density {
    var alpha: Float
    var scaleX: Float
    var scaleY: Float
}
