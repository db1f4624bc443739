// Stand-in for Compose UI's selected-text read (androidx.compose.ui.text.input): the part of a field's
// text inside its selection, and up to maxChars of the text before and after it.
package androidx.compose.ui.text.input

import androidx.compose.ui.text.AnnotatedString

fun TextFieldValue.getSelectedText(): AnnotatedString = AnnotatedString(text.substring(selection.min, selection.max))

fun TextFieldValue.getTextBeforeSelection(maxChars: Int): AnnotatedString =
    AnnotatedString(text.substring(maxOf(0, selection.min - maxChars), selection.min))

fun TextFieldValue.getTextAfterSelection(maxChars: Int): AnnotatedString =
    AnnotatedString(text.substring(selection.max, minOf(text.length, selection.max + maxChars)))
