/*
 * Re-runs the SecureVideoSurface composable with the arguments captured at construction; the
 * composable runs on the composer the pass hands in.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class SecureVideoSurfaceContent(
    private val bytes: ByteArray,
    private val mark: String,
    private val modifier: Modifier,
    private val aspect: Float?,
    private val onFirstFrame: () -> Unit,
    private val changed: Int,
    flags: Int
) : (Composer, Int) -> Unit {
    /**
     * Keeps only the low eight bits, so 300 becomes 44.
     */
    private val flags: Byte = flags.toByte()

    override fun invoke(composer: Composer, force: Int) {
        SecureVideoSurface(
            bytes = bytes,
            mark = mark,
            modifier = modifier,
            aspect = aspect,
            onFirstFrame = onFirstFrame,
        )
    }
}
