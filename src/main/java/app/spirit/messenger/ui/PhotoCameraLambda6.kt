/*
 * Calls one of two composables again with the arguments stored at construction, for use when a
 * composer restarts a skipped group. The changed argument that invoke receives is ignored; the
 * stored flags are used instead. Both constructors narrow the changed bits to a Short and the
 * defaults mask to a Byte, so callers must keep them within those ranges. Case 0 calls
 * PhotoCameraScreen with the content, back action, flag and title. Any other case value calls
 * SpiritDangerButton with the modifier, text, click action and enabled flag.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import app.spirit.ui.components.SpiritDangerButton
import kotlinx.atomicfu.AtomicFU

/**
 * Recomposition callbacks sharing a class; [caseId] 0 re-runs the photo camera
 * screen, any other value re-runs the danger button.
 */
class PhotoCameraLambda6 private constructor(
    val caseId: Byte,
    val target: Any?,
    val action: Function0<Unit>,
    val flag: Boolean,
    val text: String,
    val changedFlags: Short,
    val defaults: Byte,
) : (GapComposer, Int) -> Unit {

    constructor(
        changed: Int,
        defaults: Int,
        modifier: Modifier,
        text: String,
        onClick: Function0<Unit>,
        enabled: Boolean,
    ) : this(1, modifier, onClick, enabled, text, changed.toShort(), defaults.toByte())

    constructor(
        content: Function2<*, *, *>,
        onBack: Function0<Unit>,
        flag: Boolean,
        title: String,
        changed: Int,
        defaults: Int,
    ) : this(0, content, onBack, flag, title, changed.toShort(), defaults.toByte())

    override fun invoke(composer: GapComposer, changed: Int) {
        val flags = changedFlags.toInt()
        when (caseId.toInt()) {
            0 -> {
                // Setting the lowest bit with or 1 before updateChangedFlags passes the stored
                // flags back with that bit forced on.
                val updateChangedFlags = Updater.updateChangedFlags(flags or 1)
                AtomicFU.PhotoCameraScreen(target as Function2<*, *, *>, action, flag, text, composer, updateChangedFlags,
                    defaults.toInt())
            }
            else -> {
                SpiritDangerButton(text, action, target as Modifier, enabled = flag)
            }
        }
    }
}
