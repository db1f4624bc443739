// Stand-in for a CameraX camera frame (androidx.camera.core.ImageProxy over android.media.Image): one
// YUV_420_888 picture made from a grey-scale one (the Y plane; U and V neutral), as a camera would
// hand the analyzer; jpeg() gives it as a taken picture is given (one JPEG plane).
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

class PictureFrame(override val width: Int, override val height: Int, private val luminance: ByteArray) : ImageProxy {
    private class Plane(val bytes: ByteArray, override val rowStride: Int) : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer get() = ByteBuffer.wrap(bytes)
        override val pixelStride = 1
    }
    override val format = ImageFormat.YUV_420_888
    private val chroma = ((width + 1) / 2) * ((height + 1) / 2)
    override val planes: Array<ImageProxy.PlaneProxy> =
        arrayOf(Plane(luminance, width), Plane(ByteArray(chroma) { 128.toByte() }, (width + 1) / 2), Plane(ByteArray(chroma) { 128.toByte() }, (width + 1) / 2))
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = 0
        override val timestamp = System.nanoTime()
    }
    @ExperimentalGetImage override val image: Image = object : Image() {
        override fun getFormat(): Int = this@PictureFrame.format
        override fun getWidth() = this@PictureFrame.width
        override fun getHeight() = this@PictureFrame.height
        override fun getTimestamp() = imageInfo.timestamp
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Image.Plane> = this@PictureFrame.planes.map { p ->
            object : Image.Plane() {
                override fun getRowStride() = p.rowStride
                override fun getPixelStride() = p.pixelStride
                override fun getBuffer() = p.buffer
            }
        }.toTypedArray()
        override fun close() {}
    }
    override fun close() {}

    /** This frame as a taken picture: a JPEG in its one plane. */
    fun jpeg(): ImageProxy {
        val grey = IntArray(width * height) { i -> (luminance[i].toInt() and 255).let { y -> (0xff shl 24) or (y shl 16) or (y shl 8) or y } }
        val bytes = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(grey, width, height, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val frame = this
        return object : ImageProxy {
            override val width = frame.width
            override val height = frame.height
            override val format = ImageFormat.JPEG
            override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(Plane(bytes, 0))
            override val imageInfo = frame.imageInfo
            override fun close() {}
        }
    }
}
