// Stand-in for Compose UI's selected-text read (androidx.compose.ui.text.input): the part of a field's
// text inside its selection.
package androidx.compose.ui.text.input

import androidx.compose.ui.text.AnnotatedString

fun TextFieldValue.getSelectedText(): AnnotatedString = AnnotatedString(text.substring(selection.min, selection.max))
