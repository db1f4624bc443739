/*
 * Serves as a factory function that creates a ChatLockViewModel from the stored chain and session.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.viewmodel.CreationExtras

import app.spirit.messenger.data.AppSession

import kotlin.jvm.functions.Function1

internal class ChatLockViewModelFactory(
    private val chain: NodeChain,
    private val session: AppSession,
    private val classId: Byte,

    ) : Function1<CreationExtras, ChatLockViewModel> {

    /**
     * The creation extras are ignored, and because the when has only an else branch, every classId
     * builds the same view model.
     */
    override fun invoke(extra: CreationExtras): ChatLockViewModel = when (classId.toInt()) {
        else -> ChatLockViewModel(chain, session)
    }
}
