/*
 * When enabled, wraps composable content so that every text input session started inside it goes
 * through a PrivateInputMethodRequest. When disabled, the content is composed unchanged.
 */
package app.spirit.ui.screens.spiritmode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession

/** While [enabled], text fields in [content] start their input through [PrivateInputMethodRequest]. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun SpiritPrivateInput(
    enabled: Boolean,
    content: @Composable () -> Unit,
) {
    // With no interceptor in the tree, fields start input normally.
    if (!enabled) {
        content()
        return
    }
    // remember keeps one interceptor across recompositions, which is possible because it captures
    // no changing values.
    val interceptor = remember {
        object : PlatformTextInputInterceptor {
            /**
             * Returns Nothing because startInputMethod suspends for the whole session and never
             * returns normally.
             */
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                nextHandler: PlatformTextInputSession,
            ): Nothing = nextHandler.startInputMethod(PrivateInputMethodRequest(request))
        }
    }
    InterceptPlatformTextInput(interceptor = interceptor, content = content)
}
