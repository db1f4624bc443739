/*
 * Launches MainActivityOnCreateLambda with the same action number on the activity's
 * lifecycleScope, so the work is cancelled when the activity is destroyed. Any value above 1 maps
 * to 2.
 */
package app.spirit.messenger

import androidx.lifecycle.lifecycleScope
import app.spirit.messenger.data.AppSession
import kotlinx.coroutines.launch

class MainActivityLambda9(
    val action: Byte,
    val activity: MainActivity,
    val session: AppSession,
) : () -> Unit {
    override fun invoke() {
        when (action.toInt()) {
            0 -> activity.lifecycleScope.launch(block = MainActivityOnCreateLambda(session, 0))
            1 -> activity.lifecycleScope.launch(block = MainActivityOnCreateLambda(session, 1))
            else -> activity.lifecycleScope.launch(block = MainActivityOnCreateLambda(session, 2))
        }
    }
}
