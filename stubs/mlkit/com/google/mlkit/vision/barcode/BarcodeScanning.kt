// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode): a scanner for the
// formats its options name. It reads QR codes in a frame's luminance plane with ZXing's decoder,
// loaded apart from the app (whose own classes use the com.google.zxing.Result name).
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.lang.reflect.InvocationTargetException
import java.net.URL
import java.net.URLClassLoader

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()
        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats += format; formats += more.toList() }
        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats.ifEmpty { setOf(Barcode.FORMAT_ALL_FORMATS) })
    }
}

class BarcodeScanner internal constructor(val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> {
        val frame = image.mediaImage ?: return Task.of(emptyList())
        if (Barcode.FORMAT_QR_CODE !in options.formats && Barcode.FORMAT_ALL_FORMATS !in options.formats) return Task.of(emptyList())
        val y = frame.planes[0]
        val luminance = ByteArray(y.buffer.remaining()).also { y.buffer.duplicate().get(it) }
        return Task.of(listOfNotNull(decodeQr(luminance, y.rowStride, frame.width, frame.height)?.let { Barcode(Barcode.FORMAT_QR_CODE, it) }))
    }

    private fun decodeQr(luminance: ByteArray, rowStride: Int, width: Int, height: Int): String? {
        fun type(name: String) = zxing.loadClass("com.google.zxing.$name")
        val source = type("PlanarYUVLuminanceSource").getConstructor(ByteArray::class.java, Int::class.java, Int::class.java, Int::class.java,
            Int::class.java, Int::class.java, Int::class.java, Boolean::class.java).newInstance(luminance, rowStride, height, 0, 0, width, height, false)
        val binarizer = type("common.HybridBinarizer").getConstructor(type("LuminanceSource")).newInstance(source)
        val bitmap = type("BinaryBitmap").getConstructor(type("Binarizer")).newInstance(binarizer)
        val reader = type("qrcode.QRCodeReader").getConstructor().newInstance()
        val result = try {
            reader.javaClass.getMethod("decode", type("BinaryBitmap")).invoke(reader, bitmap)
        } catch (none: InvocationTargetException) {
            return null // no readable code in this frame
        }
        return result.javaClass.getMethod("getText").invoke(result) as String
    }

    private companion object {
        /** ZXing's core jar, found on the class path, in a loader of its own. */
        val zxing: ClassLoader by lazy {
            val found = BarcodeScanner::class.java.classLoader.getResource("com/google/zxing/qrcode/QRCodeReader.class")
                ?: error("ZXing's core jar is not on the class path")
            URLClassLoader(arrayOf(URL(found.toString().substringAfter("jar:").substringBefore("!/"))), ClassLoader.getPlatformClassLoader())
        }
    }
}

object BarcodeScanning {
    @JvmStatic fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
