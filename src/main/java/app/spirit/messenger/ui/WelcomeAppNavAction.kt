/*
 * Navigation callbacks of the Spirit Mode settings screens, chosen by classId: 7 opens the set-up,
 * 8 the recovery, 9 the contacts to choose from; 5, 6, 12, 13 and any other id go back.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController

class WelcomeAppNavAction(
    private val controller: NavHostController,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            7 -> controller.navigate("privacy/spirit-mode/setup")
            8 -> controller.navigate("privacy/spirit-mode/recovery")
            9 -> controller.navigate("contacts")
            else -> controller.popBackStack()
        }
    }
}
