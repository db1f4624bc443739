/*
 * A screen action holding its screen's callback, coroutine scope, update state and context;
 * [classId] picks it: 12 is the account screen's update button. An update that is available or
 * downloaded goes to [action] (SpiritApp's update action: download, or install); otherwise the
 * update service is asked again now, off the main thread.
 */
package app.spirit.calls

import android.content.Context
import androidx.compose.runtime.State
import app.spirit.messenger.update.Updater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebRtcAudioLambda5(
    private val action: () -> Unit,
    private val scope: CoroutineScope,
    private val updateState: State<*>,
    private val context: Context,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            12 -> when (updateState.value) {
                is Updater.State.Available, is Updater.State.Ready -> action()
                is Updater.State.Downloading, Updater.State.Installing, Updater.State.NotConfigured -> Unit
                else -> scope.launch(Dispatchers.IO) {
                    try {
                        Updater.check(context)
                    } catch (e: Exception) {
                        Updater._state.value = Updater.State.Failed(e.message ?: "The update service couldn't be reached.")
                    }
                }
            }
            else -> throw IllegalArgumentException("No action $classId")
        }
    }
}
