/*
 * Decorates another text input request so that the keyboard is asked not to learn from typing.
 */
package app.spirit.ui.screens.spiritmode

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.core.view.inputmethod.EditorInfoCompat

/**
 * Forwards a text input request and asks the keyboard not to learn from what is typed.
 */
internal class PrivateInputMethodRequest(
    private val delegate: PlatformTextInputMethodRequest,
) : PlatformTextInputMethodRequest {
    override fun createInputConnection(outAttributes: EditorInfo): InputConnection {
        val connection = delegate.createInputConnection(outAttributes)
        // The flag is ORed in after the delegate fills outAttributes, so it keeps the delegate's
        // other options and cannot be overwritten by them.
        outAttributes.imeOptions = outAttributes.imeOptions or EditorInfoCompat.IME_FLAG_NO_PERSONALIZED_LEARNING
        return connection
    }
}
