/*
 * Re-enters SpiritEmptyState with the captured title, subtitle, modifier, item list, action label
 * and callback. The changed mask is stored as a Short and the defaults mask as a Byte.
 */
package app.spirit.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Restart lambda that calls [SpiritEmptyState] again with the captured arguments.
 */
class SpiritAppComponentsLambda9 private constructor(
    private val `title`: String,
    private val `subtitle`: String,
    private val `modifier`: Modifier,
    private val `items`: List<*>,
    private val `actionLabel`: String,
    private val `onAction`: Function0<Unit>,
    private val `flags`: Short,
    private val `defaults`: Byte
) : Function2<Any?, Any?, Unit> {
    
    /**
     * The composer is cast to GapComposer, and the incoming changed value is unused.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        // The captured list is passed in the position SpiritEmptyState takes its chips.
        val chips = items
        // The stored label goes where SpiritEmptyState takes its secondary action label.
        val secondaryActionLabel = actionLabel
        SpiritEmptyState(title, subtitle, modifier, chips as List<String>, secondaryActionLabel, onAction)
    }
    /**
     * Flags narrowed to a Short and defaults to a Byte; a defaults of 3 passes through as 3.
     */
    constructor(
        title: String,
        subtitle: String,
        modifier: Modifier,
        items: List<*>,
        actionLabel: String,
        onAction: Function0<Unit>,
        flags: Int,
        defaults: Int
    ) : this(title, subtitle, modifier, items, actionLabel, onAction, flags.toShort(), defaults.toByte())
}
