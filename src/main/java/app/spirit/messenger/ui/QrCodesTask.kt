/*
 * Shows a back-camera preview in Compose and reports the text of QR codes seen in it. The
 * PreviewView and a single-thread executor are remembered across recompositions. When CameraX's
 * provider future completes on the main executor, the code builds a preview use case and an
 * analysis use case, then binds both to the current lifecycle owner. Disposal unbinds the camera
 * and shuts the executor down. The analyzer reads the callback from a mutable state, so a new
 * lambda takes effect without rebinding.
 */
package app.spirit.messenger.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

@Composable
internal fun QrCameraPreview(onDetection: (String) -> Unit) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val previewView =
        remember(context) {
            PreviewView(context)
        }
    // Every frame is analyzed on this one background thread, which keeps ML Kit work off the main
    // thread.
    val executor = remember { Executors.newSingleThreadExecutor() }
    // Holds the latest callback so a new lambda does not rebind the camera.
    val currentOnDetection = remember { mutableStateOf(onDetection) }
    currentOnDetection.value = onDetection
    // The effect is keyed only on the executor, which is remembered once, so the shutdown runs
    // only when this composable leaves the composition.
    DisposableEffect(executor) {
        onDispose { executor.shutdown() }
    }
    DisposableEffect(previewView, executor, lifecycleOwner) {
        val mainExecutor = ContextCompat.getMainExecutor(context)
        val provider =
            ProcessCameraProvider
                .getInstance(context)
        // This is set only after the future completes; if disposal comes first it stays null, and
        // onDispose unbinds nothing.
        var observedProvider: ProcessCameraProvider? = null
        provider.addListener(
            {
                // A failed provider future leaves the camera unbound instead of throwing.
                val readyProvider = runCatching { provider.get() }.getOrNull() ?: return@addListener
                observedProvider = readyProvider
                val preview =
                    Preview.Builder().build().apply {
                        setSurfaceProvider(previewView.surfaceProvider)
                    }
                val analysis =
                    ImageAnalysis
                        .Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .apply {
                            setAnalyzer(
                                executor,
                                QrCodeAnalyzer(previewView, currentOnDetection),
                            )
                        }
                // unbindAll clears use cases from any earlier bind. Binding errors are swallowed,
                // which leaves the preview blank.
                runCatching {
                    readyProvider.unbindAll()
                    readyProvider.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                }
            },
            mainExecutor,
        )
        onDispose {
            runCatching { observedProvider?.unbindAll() }
        }
    }
    // The factory returns the remembered view, so the displayed surface is the same one wired into
    // the preview and the analyzer.
    AndroidView(
        factory = { previewView },
        modifier = Modifier.fillMaxSize(),
    )
}
