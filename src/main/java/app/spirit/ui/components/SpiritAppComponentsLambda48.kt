/*
 * Re-enters either SpiritCard or CloseableKt.TextFieldSelectionHandle from two untyped slots, an
 * int mask and a boolean. Each constructor fixes the class id and fills the slots in a set order
 * that the matching branch casts back.
 */
package app.spirit.ui.components

import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.foundation.text.selection.TextFieldSelectionHandle

/**
 * Restart lambda that calls a composable again with the captured arguments; [classId] selects which one.
 */
class SpiritAppComponentsLambda48 private constructor(
    private val `classId`: Byte,
    private val `anchor`: Any?,
    private val `payload`: Any?,
    private val `flags`: Int,
    private val `flag`: Boolean
) : Function2<Any?, Any?, Unit> {
    
    /**
     * The anchor slot holds a Modifier for id 0 and a ResolvedTextDirection for id 1; payload
     * holds content or a selection manager.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        when (classId.toInt()) {
            0 -> {
                val modifier = anchor as Modifier
                val content = payload as ComposableLambdaImpl
                // The defaults mask survives only as a boolean, so it is rebuilt as 1 or 0.
                SpiritCard(modifier) { content(this) }
            }
            else -> {
                val selection = payload as TextFieldSelectionManager
                // Here flag is the start-handle marker and the direction is cast straight from
                // anchor; no defaults mask is passed.
                TextFieldSelectionHandle(flag, anchor as ResolvedTextDirection, selection)
            }
        }
    }
    
    /**
     * Any nonzero defaults, such as 4, is stored as true and later sent as 1.
     */
    constructor(modifier: Modifier, content: ComposableLambdaImpl, flags: Int, defaults: Int) : this(0, modifier, content, flags, defaults != 0)

    /**
     * Direction goes into the anchor slot and isStartHandle into flag, matching the reads in
     * branch 1.
     */
    constructor(isStartHandle: Boolean, direction: ResolvedTextDirection, manager: TextFieldSelectionManager, flags: Int) : this(1, direction, manager, flags, isStartHandle)
}
