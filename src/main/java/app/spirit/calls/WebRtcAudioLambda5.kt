/*
 * A screen action that holds its screen's callback, coroutine scope, update state and context;
 * [classId] picks it: 12 is the account screen's sign-out, which hands on to [action].
 */
package app.spirit.calls

import android.content.Context
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

class WebRtcAudioLambda5(
    private val action: () -> Unit,
    val scope: CoroutineScope,
    val updateState: State<*>,
    val context: Context,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            12 -> action()
            else -> throw IllegalArgumentException("No action $classId")
        }
    }
}
