// Stand-in for Compose foundation's text facade as compiled output calls it (androidx.compose.foundation.text.BasicTextKt): the
// text-field root box (CoreTextFieldRootBox, a box with the field's modifier around its content) and BasicText_RWo7tUw.
package androidx.compose.foundation.text

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

object BasicTextKt {
    @JvmStatic fun CoreTextFieldRootBox(modifier: Modifier, manager: TextFieldSelectionManager, content: ComposableLambdaImpl, composer: Composer, changed: Int) =
        Box(modifier) { content.invoke(composer, 0) }

    /** BasicText as compiled code calls it; parameters marked in [default] keep BasicText's defaults. */
    @JvmStatic fun BasicText_RWo7tUw(text: String, modifier: Modifier?, style: TextStyle?, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, composer: Composer, changed: Int, default: Int) {
        fun given(index: Int) = default and (1 shl index) == 0
        BasicText(
            text,
            if (modifier != null && given(1)) modifier else Modifier,
            if (style != null && given(2)) style else TextStyle.Default,
            overflow = if (given(3)) TextOverflow(overflow) else TextOverflow.Clip,
            softWrap = if (given(4)) softWrap else true,
            maxLines = if (given(5)) maxLines else Int.MAX_VALUE,
            minLines = if (given(6)) minLines else 1,
        )
    }
}
