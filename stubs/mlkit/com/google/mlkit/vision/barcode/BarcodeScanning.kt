// Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode): a scanner for the
// formats its options name. The stand-in carries no decoding model, so every image it is given
// completes with no barcodes.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

class BarcodeScannerOptions private constructor(val formats: Set<Int>) {
    class Builder {
        private val formats = mutableSetOf<Int>()
        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats += format; formats += more.toList() }
        fun build(): BarcodeScannerOptions = BarcodeScannerOptions(formats.ifEmpty { setOf(Barcode.FORMAT_ALL_FORMATS) })
    }
}

class BarcodeScanner internal constructor(val options: BarcodeScannerOptions) {
    fun process(image: InputImage): Task<List<Barcode>> = Task.of(emptyList())
}

object BarcodeScanning {
    @JvmStatic fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
