/*
 * The account screen's share buttons: [classId] 1 shares the invite code, 2 the join invite,
 * through the system share sheet (ShareAndSettingsAction's forms 1 and 2, given the profile state
 * as it is now). [beforeLeaving] runs first, as the app is about to show another app's screen.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

class SpiritAppLambda7(
    private val state: State<*>,
    private val beforeLeaving: () -> Unit,
    private val context: Context,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        require(classId == 1 || classId == 2) { "No share action $classId" }
        ShareAndSettingsAction(mutableStateOf<Any?>(state.value), beforeLeaving, context, classId.toByte()).invoke()
    }
}
