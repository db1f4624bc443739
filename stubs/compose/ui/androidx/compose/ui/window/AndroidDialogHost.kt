// Stand-in for Compose UI's dialog entry as compiler output calls it (androidx.compose.ui.window.
// AndroidDialog_androidKt.Dialog with composer and changed flags): hands on to the plain Dialog.
package androidx.compose.ui.window

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl

object AndroidDialog_androidKt {
    @JvmStatic fun Dialog(onDismissRequest: () -> Unit, properties: DialogProperties, content: ComposableLambdaImpl, composer: Composer, changed: Int) =
        Dialog(onDismissRequest, properties) { content.invoke(composer, 0) }
}
