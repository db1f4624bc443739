/*
 * Effect run when a watched flag changes; [classId] picks it: 3 calls [action] once the account is
 * deleted ([flag] holds true). [completion] is the lambda shape's continuation slot; callers pass
 * null.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.State
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ChatRouteEffect(
    private val action: () -> Unit,
    private val flag: State<*>,
    val completion: Continuation<Any?>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            3 -> if (flag.value == true) action()
            else -> throw IllegalArgumentException("No effect $classId")
        }
    }
}
