/*
 * Re-enters either SpiritFormColumn or SetsKt.SelectionHandleIcon with a captured modifier, a
 * function and one boolean. The class id set by the constructor chooses between them. The boolean
 * means a defaults flag for the first and a plain argument for the second.
 */
package app.spirit.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.foundation.text.selection.SelectionHandleIcon

/**
 * Restart lambda that calls a composable again with the captured arguments; [classId] selects which one.
 */
class SpiritAppComponentsLambda37 private constructor(
    private val `classId`: Byte,
    private val `modifier`: Modifier,
    private val `function`: Function<*>,
    private val `flags`: Byte,
    private val `flag`: Boolean
) : Function2<Any?, Any?, Unit> {
    
    override operator fun invoke(composer: Any?, changed: Any?) {
        when (classId.toInt()) {
            0 -> {
                // The second argument to SpiritFormColumn is rebuilt from the boolean, so a
                // defaults value of 6 comes back as 1.
                val content = function as ComposableLambdaImpl
                SpiritFormColumn(modifier) { content(this) }
            }
            else -> {
                val onClick = function as Function0<Unit>
                // Takes no defaults mask; flag is passed through unchanged as a parameter.
                SelectionHandleIcon(modifier, onClick, flag)
            }
        }
    }
    
    /**
     * The changed mask is narrowed to a byte, and any nonzero defaults becomes true.
     */
    constructor(modifier: Modifier, content: ComposableLambdaImpl, changed: Int, defaults: Int) : this(0, modifier, content, changed.toByte(), defaults != 0)

    /**
     * Here flag is a real argument rather than a defaults marker.
     */
    constructor(modifier: Modifier, onClick: Function0<Unit>, flag: Boolean, changed: Int) : this(1, modifier, onClick, changed.toByte(), flag)
}
