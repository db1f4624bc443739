// Stand-in for the facade androidx.compose.ui.semantics.SemanticsModifierKt as compiled code calls
// it: the semantics modifier with its properties block.
package androidx.compose.ui.semantics

import androidx.compose.ui.Modifier

object SemanticsModifierKt {
    @JvmStatic fun semantics(modifier: Modifier, mergeDescendants: Boolean, properties: Function1<SemanticsPropertyReceiver, Unit>): Modifier =
        modifier.semantics(mergeDescendants, properties)
}
