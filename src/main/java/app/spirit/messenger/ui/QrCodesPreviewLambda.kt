/*
 * Decodes QR codes from CameraX frames with ML Kit and forwards the first non-blank raw value to
 * the callback held in shared state. Results are posted through the preview view, so the callback
 * runs on the UI thread. Each frame is closed once ML Kit finishes, whether decoding succeeded or
 * failed, which lets CameraX deliver the next frame.
 */
package app.spirit.messenger.ui

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

internal class QrCodeAnalyzer(
    private val previewView: PreviewView,
    private val onDetection: MutableState<(String) -> Unit>,
) : ImageAnalysis.Analyzer {
    private val scanner =
        BarcodeScanning.getClient(
            BarcodeScannerOptions
                .Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build(),
        )

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        // A frame without a backing image is closed at once, because CameraX delivers no further
        // frames while one stays open.
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        // The rotation is passed along so the scanner decodes the frame upright.
        scanner
            .process(InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees))
            .addOnSuccessListener { barcodes ->
                val rawValue = barcodes.firstNotNullOfOrNull { it.rawValue?.takeIf(String::isNotBlank) }
                // Blank and null values are skipped. The callback is read at delivery time and
                // fires again for every frame that decodes.
                if (rawValue != null) {
                    // Deliver the result on the UI thread.
                    previewView.post { onDetection.value(rawValue) }
                }
            }.addOnCompleteListener { imageProxy.close() }
    }
}
