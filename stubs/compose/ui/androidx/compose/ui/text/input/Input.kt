// Stand-in for Jetpack Compose UI text input (androidx.compose.ui.text.input): keyboard options and
// visual transformations.
package androidx.compose.ui.text.input

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange

@JvmInline value class ImeAction(val value: Int) {
    companion object { val Unspecified = ImeAction(-1); val Default = ImeAction(1); val None = ImeAction(0); val Go = ImeAction(2); val Search = ImeAction(3); val Send = ImeAction(4); val Previous = ImeAction(5); val Next = ImeAction(6); val Done = ImeAction(7) }
}
@JvmInline value class KeyboardType(val value: Int) {
    companion object { val Unspecified = KeyboardType(0); val Text = KeyboardType(1); val Ascii = KeyboardType(2); val Number = KeyboardType(3); val Phone = KeyboardType(4); val Uri = KeyboardType(5); val Email = KeyboardType(6); val Password = KeyboardType(7); val NumberPassword = KeyboardType(8); val Decimal = KeyboardType(9) }
}
@JvmInline value class KeyboardCapitalization(val value: Int) {
    companion object { val Unspecified = KeyboardCapitalization(-1); val None = KeyboardCapitalization(0); val Characters = KeyboardCapitalization(1); val Words = KeyboardCapitalization(2); val Sentences = KeyboardCapitalization(3) }
}

interface OffsetMapping {
    fun originalToTransformed(offset: Int): Int
    fun transformedToOriginal(offset: Int): Int
    companion object {
        @JvmField val Identity: OffsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = offset
            override fun transformedToOriginal(offset: Int) = offset
        }
    }
}

class TransformedText(val text: AnnotatedString, val offsetMapping: OffsetMapping)

fun interface VisualTransformation {
    fun filter(text: AnnotatedString): TransformedText
    companion object { @JvmField val None = VisualTransformation { TransformedText(it, OffsetMapping.Identity) } }
}

/** Shows every character as [mask]. */
class PasswordVisualTransformation(val mask: Char = '\u2022') : VisualTransformation {
    override fun filter(text: AnnotatedString) = TransformedText(AnnotatedString(mask.toString().repeat(text.text.length)), OffsetMapping.Identity)
}

class TextFieldValue(val text: String = "", val selection: TextRange = TextRange(text.length)) {
    constructor(annotatedString: AnnotatedString, selection: TextRange = TextRange(annotatedString.length)) : this(annotatedString.text, selection)
    val annotatedString get() = AnnotatedString(text)
    fun copy(text: String = this.text, selection: TextRange = this.selection) = TextFieldValue(text, selection)
}
