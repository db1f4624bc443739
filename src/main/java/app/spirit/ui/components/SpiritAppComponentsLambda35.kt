/*
 * Re-enters one of three composables with arguments captured when it was built, for use as a
 * restart callback. The class id chosen at construction picks SpiritScreen (0),
 * AndroidPopup_androidKt.Popup (1) or SpiritNotice (any other value). The four untyped slots are
 * cast back to that target's parameter types. The two int slots carry the changed and defaults
 * masks.
 */
package app.spirit.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * Restart lambda that calls a composable again with the captured arguments; [classId] selects which one.
 */
class SpiritAppComponentsLambda35 private constructor(
    private val `classId`: Byte,
    private val `slot0`: Any?,
    private val `slot1`: Any?,
    private val `slot2`: Any?,
    private val `slot3`: Any?,
    private val `slot4`: Int,
    private val `slot5`: Byte
) : Function2<Any?, Any?, Unit> {
    
    /**
     * The composer argument is cast to GapComposer, and the changed argument is never read; the
     * captured slot4 mask is used in its place.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        // The slot casts are only valid for the layout the matching constructor wrote, so classId
        // and slot contents must stay in step.
        when (classId.toInt()) {
            0 -> {
                val modifier = slot0 as Modifier
                val topBar = slot1 as Function2<*, *, *>
                val bottomBar = slot2 as Function2<*, *, *>
                val content = slot3 as ComposableLambdaImpl
                // Sets the lowest bit of the captured changed mask before
                // Updater.updateChangedFlags adjusts it, as Compose restart calls do; the defaults
                // byte is widened back to Int.
                SpiritScreen(modifier, topBar as (() -> Unit)?, bottomBar as (() -> Unit)?, content as ColumnScope.() -> Unit)
            }
            1 -> {
                val popupPositionProvider = slot0 as PopupPositionProvider
                val onDismissRequest = slot1 as Function0<Unit>
                val properties = slot2 as PopupProperties
                val content = slot3 as ComposableLambdaImpl
                // Same slot order as branch 0: slot1 holds the dismiss callback and slot2 the
                // popup properties, where branch 0 holds the two bars.
                Popup(popupPositionProvider, onDismissRequest, properties, content as () -> Unit)
            }
            else -> {
                // The title constructor stores modifier in slot0 and title in slot1, so these
                // reads match that swapped order.
                val title = slot1 as String
                val modifier = slot0 as Modifier
                val tone = slot2 as SpiritNoticeTone
                val actions = slot3 as List<*>
                SpiritNotice(title, modifier, tone, actions as List<String>)
            }
        }
    }
    /**
     * Always builds class id 2; defaults is cut to a byte, so a value such as 5 survives while
     * bits above the eighth are dropped.
     */
    constructor(
        title: String,
        modifier: Modifier,
        tone: SpiritNoticeTone,
        actions: List<*>,
        changed: Int,
        defaults: Int
    ) : this(2, modifier, title, tone, actions, changed, defaults.toByte())

    /**
     * Callers pass classId 0 or 1; function and extra land in slot1 and slot2 for whichever target
     * that id picks.
     */
    constructor(
        target: Any?,
        function: Function<*>,
        extra: Any?,
        content: ComposableLambdaImpl,
        changed: Int,
        defaults: Int,
        classId: Byte
    ) : this(classId, target, function, extra, content, changed, defaults.toByte())
}
