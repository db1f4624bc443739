// Stand-in for Compose foundation's text-field root box (androidx.compose.foundation.text.BasicTextKt
// .CoreTextFieldRootBox as compiler output calls it): a box with the field's modifier around its content.
package androidx.compose.foundation.text

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

object BasicTextKt {
    @JvmStatic fun CoreTextFieldRootBox(modifier: Modifier, manager: TextFieldSelectionManager, content: ComposableLambdaImpl, composer: Composer, changed: Int) =
        Box(modifier) { content.invoke(composer, 0) }
}
