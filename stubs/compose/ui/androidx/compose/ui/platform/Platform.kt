// Stand-in for Jetpack Compose UI platform locals (androidx.compose.ui.platform): the host provides
// the Context and the LifecycleOwner.
package androidx.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

val LocalContext = staticCompositionLocalOf<android.content.Context> { error("CompositionLocal LocalContext not present") }
val LocalDensity = staticCompositionLocalOf<Density> { Density(1f) }
val LocalLayoutDirection = staticCompositionLocalOf { LayoutDirection.Ltr }

interface TextToolbar {
    fun hide() {}
}

val LocalTextToolbar = staticCompositionLocalOf<TextToolbar?> { null }

/** A request to start a platform input method: it fills the editor info and makes the connection. */
interface PlatformTextInputMethodRequest {
    fun createInputConnection(outAttributes: android.view.inputmethod.EditorInfo): android.view.inputmethod.InputConnection
}

/** A text input session on the platform: starting an input method runs until the session ends. */
interface PlatformTextInputSession {
    val view: android.view.View
    suspend fun startInputMethod(request: PlatformTextInputMethodRequest): Nothing
}

fun interface PlatformTextInputInterceptor {
    suspend fun interceptStartInputMethod(request: PlatformTextInputMethodRequest, nextHandler: PlatformTextInputSession): Nothing
}

/** The interceptor the nearest InterceptPlatformTextInput provides (text fields route input through it). */
val LocalPlatformTextInputInterceptor = staticCompositionLocalOf<PlatformTextInputInterceptor?> { null }

@androidx.compose.runtime.Composable fun InterceptPlatformTextInput(interceptor: PlatformTextInputInterceptor, content: @androidx.compose.runtime.Composable () -> Unit) =
    androidx.compose.runtime.CompositionLocalProvider(LocalPlatformTextInputInterceptor provides interceptor, content = content)

/** Tags the node for the finder (the testTag semantics). */
fun androidx.compose.ui.Modifier.testTag(tag: String): androidx.compose.ui.Modifier =
    then(androidx.compose.ui.semantics.SemanticsElement(false, false) { values["testTag"] = tag })

/** Shows and hides the software keyboard for the focused field; the host that has a keyboard implements it. */
interface SoftwareKeyboardController {
    fun show()
    fun hide()
}
