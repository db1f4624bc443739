/*
 * Re-enters SpiritAppPinOverlay (SpiritControls.kt) with the captured texts, input, confirm and cancel
 * callbacks, label and visibility. Unlike the other restart lambdas, it is built through its
 * public constructor and carries no defaults mask.
 */
package app.spirit.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

/**
 * Restart lambda that calls the PIN overlay composable again with the captured arguments.
 */
class SpiritPinOverlayLambda2(
    private val `title`: String,
    private val `subtitle`: String,
    private val `detail`: String,
    private val `onInput`: Function1<String, Unit>,
    private val `onConfirm`: Function0<Unit>,
    private val `onCancel`: Function0<Unit>,
    private val `label`: String,
    private val `visible`: Boolean,
    private val `flags`: Int
) : Function2<Any?, Any?, Unit> {
    
    override operator fun invoke(composer: Any?, changed: Any?) {
        // SpiritAppPinOverlay is ordinary Compose source and finds the composer itself, so the
        // composer, the changed argument and the captured flags are not passed on.
        SpiritAppPinOverlay(title, subtitle, detail, onInput, onConfirm, onCancel, label, visible)
    }
}
