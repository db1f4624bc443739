/*
 * Re-enters SpiritToggle with the captured enabled state, change callback, label, modifier and
 * checked value. The changed mask is stored as a Short and the defaults mask as a Byte.
 */
package app.spirit.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

/**
 * Restart lambda that calls [SpiritToggle] again with the captured arguments.
 */
class SpiritAppComponentsLambda7 private constructor(
    private val `enabled`: Boolean,
    private val `onChange`: Function1<Boolean, Unit>,
    private val `label`: String,
    private val `modifier`: Modifier,
    private val `checked`: Boolean,
    private val `flags`: Short,
    private val `defaults`: Byte
) : Function2<Any?, Any?, Unit> {
    
    /**
     * The changed argument is ignored; the captured flags with their lowest bit forced on are
     * passed through Updater.updateChangedFlags.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        SpiritToggle(enabled, onChange, label, modifier, checked)
    }
    /**
     * Narrows flags to sixteen bits and defaults to eight, so wider masks lose their high bits
     * before they reach SpiritToggle.
     */
    constructor(
        enabled: Boolean,
        onChange: Function1<Boolean, Unit>,
        label: String,
        modifier: Modifier,
        checked: Boolean,
        flags: Int,
        defaults: Int
    ) : this(enabled, onChange, label, modifier, checked, flags.toShort(), defaults.toByte())
}
