/*
 * Handles a Uri picked for a conversation; arity chooses what happens with it. Arity 0 closes the
 * attach menu, shows a preparing status and starts background work on the view model's scope. Any
 * other arity hands the Uri straight to onVideoChosen. A null Uri is ignored in both cases.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.datastore.core.`DataStoreImpl$writeData$2`
import app.spirit.calls.WebRtcAudioEngineLambda2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

@Suppress("UNCHECKED_CAST")
class ChatRouteLambda3(val value0: ConversationViewModel, val value1: Context, val value2: File, val arity: Byte) :
    (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val unit = Unit
        val file = value2
        val context = value1
        val vm = value0
        when (arity.toInt()) {
            0 -> {
                val uri = p1 as Uri?
                if (uri != null) {
                    val lambda = ChatRouteLambda55(context, uri, 0)
                    val lambda1 = WebRtcAudioEngineLambda2(context, uri, file, 17)
                    // The state update runs before the launch, so the menu closes and the status
                    // shows before the background work starts.
                    vm.state.update { s -> s.copy(attachMenuOpen = false, statusText = "Preparing…") }
                    vm.scope.launch(
                        block = `DataStoreImpl$writeData$2`(vm, lambda1, lambda, null) as suspend CoroutineScope.() -> Unit
                    )
                }
                return unit
            }
            else -> {
                val uri = p1 as Uri?
                if (uri != null) {
                    vm.onVideoChosen(ChatRouteVideoPrep(context, uri, file, null))
                }
                return unit
            }
        }
    }
}
