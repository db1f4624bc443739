/*
 * Click handler that either flips a boolean through a callback or asks a text input adapter to
 * start stylus handwriting. The class id set by the constructor decides which.
 */
package app.spirit.ui.components

import androidx.compose.foundation.text.input.internal.AndroidLegacyPlatformTextInputServiceAdapter

/**
 * Click lambda; [classId] selects between flipping a toggle value and triggering stylus handwriting.
 */
class SpiritAppComponentsLambda5 private constructor(
    private val `classId`: Byte,
    private val `target`: Any?,
    private val `flag`: Boolean
) : Function0<Unit> {
    
    override operator fun invoke() {
        when (classId.toInt()) {
            0 -> {
                val onChange = target as Function1<Boolean, Unit>
                // Passes the negation of the captured value, so a toggle built with true reports
                // false.
                onChange.invoke(!flag)
            }
            else -> {
                val adapter = target as AndroidLegacyPlatformTextInputServiceAdapter
                // Nothing happens when the flag is false.
                if (flag) {
                    // Nothing happens either when the adapter has no trigger; tryEmit does not
                    // suspend.
                    adapter.stylusHandwritingTrigger?.tryEmit(Unit)
                }
            }
        }
    }
    
    /**
     * Class id 0 is the toggle case.
     */
    constructor(onChange: Function1<Boolean, Unit>, flag: Boolean) : this(0, onChange, flag)

    /**
     * Class id 1 is the handwriting case.
     */
    constructor(flag: Boolean, adapter: AndroidLegacyPlatformTextInputServiceAdapter) : this(1, adapter, flag)
}
