/*
 * Packs the captured arguments of a SpiritApp call into a callback that Compose can re-run with a
 * composer and a changed mask. On invoke it passes every stored argument back into SpiritApp as it
 * stands. SpiritApp is ordinary Compose source and finds the composer itself, so the composer, the
 * changed mask and the captured flags are not passed on.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.node.NodeChain
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Trampoline for the SpiritApp(...) call lambda: forwards the captured arguments + dirty flags.
 */
class SpiritAppLambda1(
    val action1: () -> Unit,
    val text: String,
    val action2: () -> Unit,
    val session: AppSession,
    val action3: () -> Unit,
    val controls: NotificationControls,
    val flow: StateFlow<*>,
    val action4: () -> Unit,
    val chain: NodeChain,
    val action5: () -> Unit,
    flags: Int,
    val classId: Byte,
) : (
    GapComposer,
    Int,
) -> Unit {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) {
        // Every classId reaches the same call, so the id does not change behavior here.
        when (classId.toInt()) {
            0 -> {
                // The stored arguments go back in SpiritApp's parameter order.
                SpiritApp(
                    action1 as () -> Messenger, text, action2, session, action3, controls as MainActivity,
                    flow as MutableStateFlow<Boolean>, action4, chain, action5 as () -> Any?,
                )
            }

            else -> {
                SpiritApp(
                    action1 as () -> Messenger, text, action2, session, action3, controls as MainActivity,
                    flow as MutableStateFlow<Boolean>, action4, chain, action5 as () -> Any?,
                )
            }
        }
    }
}
