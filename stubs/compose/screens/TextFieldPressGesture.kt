// Stand-in for Compose foundation's text-field press detector (androidx.compose.foundation.text, R8's
// class for tapPressTextFieldModifier's pointer handler): a tap emits a press and its release into
// the interaction source, holding the press in the pressed state meanwhile, then calls the newest
// tap callback with the tap's position.
package androidx.compose.foundation.text

import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("ClassName", "UNCHECKED_CAST")
class `TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`(
    private val scope: CoroutineScope,
    private val pressed: MutableState<*>,
    private val source: MutableInteractionSourceImpl,
    private val onTap: State<*>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        handlers["tap"] = { at: Offset ->
            val press = PressInteraction.Press()
            (pressed as MutableState<Any?>).value = press
            scope.launch {
                source.emit(press)
                source.emit(PressInteraction.Release(press))
            }
            pressed.value = null
            (onTap.value as (Any?) -> Any?)(at)
        }
    }
}
