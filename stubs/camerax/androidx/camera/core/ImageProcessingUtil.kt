// Stand-in for CameraX's ImageProcessingUtil (androidx.camera.core): copies an RGBA plane into a
// bitmap and turns a YUV_420_888 image into a bitmap (through an NV21 JPEG, not CameraX's native code).
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

object ImageProcessingUtil {
    @JvmStatic fun copyByteBufferToBitmap(bitmap: Bitmap, byteBuffer: ByteBuffer, bufferStride: Int) {
        val rowBytes = bitmap.width * 4
        val packed = ByteBuffer.allocate(rowBytes * bitmap.height)
        for (row in 0 until bitmap.height) {
            byteBuffer.position(row * bufferStride)
            val line = ByteArray(rowBytes)
            byteBuffer.get(line, 0, minOf(rowBytes, byteBuffer.remaining()))
            packed.put(line)
        }
        packed.rewind()
        bitmap.copyPixelsFromBuffer(packed)
    }

    @JvmStatic fun convertYUVToBitmap(imageProxy: ImageProxy): Bitmap? {
        val width = imageProxy.width
        val height = imageProxy.height
        val nv21 = ByteArray(width * height * 3 / 2)
        val (y, u, v) = imageProxy.planes
        var out = 0
        for (row in 0 until height) for (col in 0 until width) {
            nv21[out++] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
        }
        for (row in 0 until height / 2) for (col in 0 until width / 2) {
            nv21[out++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
            nv21[out++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
        }
        val jpeg = ByteArrayOutputStream()
        if (!YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(Rect(0, 0, width, height), 100, jpeg)) return null
        val bytes = jpeg.toByteArray()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
