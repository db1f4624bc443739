// Stand-in for Jetpack Compose foundation text (androidx.compose.foundation.text): BasicText records
// its string; BasicTextField records its value and its change and IME handlers for the finder.
package androidx.compose.foundation.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow

@Composable fun BasicText(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default, onTextLayout: ((Any) -> Unit)? = null, overflow: TextOverflow = TextOverflow.Clip, softWrap: Boolean = true, maxLines: Int = Int.MAX_VALUE, minLines: Int = 1) {
    Composer.current.emit("Text", modifier, null) { it.texts.add(text); it.extras["style"] = style }
}
@Composable fun BasicText(text: AnnotatedString, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default, overflow: TextOverflow = TextOverflow.Clip, softWrap: Boolean = true, maxLines: Int = Int.MAX_VALUE, minLines: Int = 1) =
    BasicText(text.text, modifier, style, null, overflow, softWrap, maxLines, minLines)

class KeyboardOptions(
    val capitalization: KeyboardCapitalization = KeyboardCapitalization.Unspecified,
    val autoCorrectEnabled: Boolean? = null,
    val keyboardType: KeyboardType = KeyboardType.Unspecified,
    val imeAction: ImeAction = ImeAction.Unspecified,
) { companion object { val Default = KeyboardOptions() } }

interface KeyboardActionScope { fun defaultKeyboardAction(imeAction: ImeAction) {} }

class KeyboardActions(
    val onDone: (KeyboardActionScope.() -> Unit)? = null,
    val onGo: (KeyboardActionScope.() -> Unit)? = null,
    val onNext: (KeyboardActionScope.() -> Unit)? = null,
    val onPrevious: (KeyboardActionScope.() -> Unit)? = null,
    val onSearch: (KeyboardActionScope.() -> Unit)? = null,
    val onSend: (KeyboardActionScope.() -> Unit)? = null,
) {
    internal fun run(action: ImeAction): Boolean {
        val block = when (action) { ImeAction.Go -> onGo; ImeAction.Next -> onNext; ImeAction.Previous -> onPrevious; ImeAction.Search -> onSearch; ImeAction.Send -> onSend; else -> onDone } ?: return false
        object : KeyboardActionScope {}.block(); return true
    }
    companion object { val Default = KeyboardActions() }
}

@Composable fun BasicTextField(
    value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, readOnly: Boolean = false,
    textStyle: TextStyle = TextStyle.Default, keyboardOptions: KeyboardOptions = KeyboardOptions.Default, keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false, maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE, minLines: Int = 1,
    visualTransformation: VisualTransformation = VisualTransformation.None, cursorBrush: Brush = SolidColor(Color.Black),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    Composer.current.emit("TextField", modifier, decorationBox.javaClass) { node ->
        if (enabled && !readOnly) {
            node.onValueChange = onValueChange
            node.onImeAction = { keyboardActions.run(keyboardOptions.imeAction) }
        }
        decorationBox { Composer.current.emit("InnerTextField", Modifier, null) { it.texts.add(visualTransformation.filter(AnnotatedString(value)).text.text) } }
    }
}

@Composable fun BasicTextField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, textStyle: TextStyle = TextStyle.Default, keyboardOptions: KeyboardOptions = KeyboardOptions.Default, keyboardActions: KeyboardActions = KeyboardActions.Default, singleLine: Boolean = false) =
    BasicTextField(value.text, { onValueChange(TextFieldValue(it)) }, modifier, enabled, false, textStyle, keyboardOptions, keyboardActions, singleLine)
