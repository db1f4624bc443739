// Stand-in for Compose foundation's core text field semantics node
// (androidx.compose.foundation.text.input.internal): the field's value, state, offset mapping and
// selection manager that a semantics selection request (the app's hub CallsLambda5, kind 2) reads.
package androidx.compose.foundation.text.input.internal

import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue

class CoreTextFieldSemanticsModifierNode(
    var value: TextFieldValue,
    var state: LegacyTextFieldState,
    var manager: TextFieldSelectionManager,
    var offsetMapping: OffsetMapping = OffsetMapping.Identity,
    var enabled: Boolean = true,
)
