// Stand-in for Compose UI's view-side composition plumbing as the app's hubs reach it
// (androidx.compose.ui.platform): the URI handler that opens links through the context, the
// wrapped composition with its owner, the view context that provides the owner's locals, and the
// two setContent effects. Plain: locals are the ambient ones, the effects have nothing to run.
package androidx.compose.ui.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.node.Owner

class AndroidUriHandler(private val context: Context) {
    fun openUri(uri: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

object CompositionLocalsKt {
    @JvmStatic fun ProvideCommonCompositionLocals(owner: Owner, uriHandler: AndroidUriHandler, content: ComposableLambdaImpl, composer: Composer, changed: Int) {
        content.invoke(composer, 0)
    }
}

class WrappedComposition(val owner: Owner)

class ComposeViewContext {
    fun `ProvideCompositionLocals$ui`(owner: Owner, content: ComposableLambdaImpl, composer: Composer, changed: Int) {
        content.invoke(composer, 0)
    }
}

/** The setContent effects (tag 0 and 1) keyed on the owner; plain, each finishes at once. */
class `WrappedComposition$setContent$1$2$1$1`(val composition: WrappedComposition, completion: Any?, val tag: Byte) :
    Function2<Any?, Any?, Any?> {
    override fun invoke(scope: Any?, continuation: Any?): Any? = Unit
}
