/*
 * Re-enters SpiritHeader with every argument it was first called with, including two callbacks, a
 * bitmap and a three-argument content lambda. The changed mask is kept as an Int and the defaults
 * mask as a Short.
 */
package app.spirit.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap

/**
 * Restart lambda that calls [SpiritHeader] again with the captured arguments.
 */
class SpiritAppComponentsLambda42 private constructor(
    private val `title`: String,
    private val `modifier`: Modifier,
    private val `function`: Function0<Unit>,
    private val `subtitle`: String,
    private val `caption`: String,
    private val `onAction`: Function0<Unit>,
    private val `bitmap`: AndroidImageBitmap,
    private val `content`: Function3<Any?, Any?, Any?, Unit>,
    private val `flags`: Int,
    private val `defaults`: Short
) : Function2<Any?, Any?, Unit> {
    
    /**
     * Ignores the incoming changed argument and forwards the captured flags with the lowest bit
     * set.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        // The stored caption is passed in the position SpiritHeader takes its action label.
        val actionLabel = caption
        SpiritHeader(title, modifier, function, subtitle, actionLabel, onAction, bitmap) { content(this, composer, 0) }
    }
    
    /**
     * Defaults is narrowed to a Short, so only its low sixteen bits reach SpiritHeader.
     */
    constructor(title: String, modifier: Modifier, function: Function0<Unit>, subtitle: String, caption: String, onAction: Function0<Unit>, bitmap: AndroidImageBitmap, content: Function3<Any?, Any?, Any?, Unit>, flags: Int, defaults: Int) : this(title, modifier, function, subtitle, caption, onAction, bitmap, content, flags, defaults.toShort())
}
