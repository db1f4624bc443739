// Stand-in for Jetpack Compose view interop (androidx.compose.ui.viewinterop): the view is made once
// per position from the composition's Context, updated on each pass and recorded on its node.
@file:JvmName("AndroidView_androidKt")
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    update(view)
    Composer.current.emit("AndroidView", modifier, null) { it.extras["view"] = view }
}
