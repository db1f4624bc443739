/*
 * Turns a NavHostController and a classId into a no-argument click handler for navigation. Most
 * ids pop the current destination off the back stack. The others navigate to a fixed route string,
 * and each such route must match one in the controller's graph or navigate throws. The controller
 * is held by reference, so the handler acts on whatever back stack exists at the moment it runs.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController

/**
 * Single erased invoke class for many () -> Unit lambdas (NavHost row/navigate callbacks).
 */
class SpiritAppLambda103(
    val controller: NavHostController,
    val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        // Ids 0 to 7, 12 to 16, 18, 19, 21 and 23 pop. Their Boolean result is discarded, so a pop
        // that finds nothing to remove raises no error.
        when (classId.toInt()) {
            0 -> {
                controller.popBackStack()
            }

            1 -> {
                controller.popBackStack()
            }

            2 -> {
                controller.popBackStack()
            }

            3 -> {
                controller.popBackStack()
            }

            4 -> {
                controller.popBackStack()
            }

            5 -> {
                controller.popBackStack()
            }

            6 -> {
                controller.popBackStack()
            }

            7 -> {
                controller.popBackStack()
            }

            8 -> {
                // Ids 11 and 17 both open qr/scan, and id 24 and the else branch both open
                // profile/notifications, so each of those pairs behaves alike.
                controller.navigate("privacy/chatlock")
            }

            9 -> {
                controller.navigate("find")
            }

            10 -> {
                controller.navigate("requests")
            }

            11 -> {
                controller.navigate("qr/scan")
            }

            12 -> {
                controller.popBackStack()
            }

            13 -> {
                controller.popBackStack()
            }

            14 -> {
                controller.popBackStack()
            }

            15 -> {
                controller.popBackStack()
            }

            16 -> {
                controller.popBackStack()
            }

            17 -> {
                controller.navigate("qr/scan")
            }

            18 -> {
                controller.popBackStack()
            }

            19 -> {
                controller.popBackStack()
            }

            20 -> {
                // Pops back to login before pushing backup/new. popUpTo without inclusive keeps
                // login itself on the stack, so pressing back from backup/new returns to login.
                controller.navigate("backup/new") { popUpTo("login") }
            }

            21 -> {
                controller.popBackStack()
            }

            22 -> {
                controller.navigate("qr/mine")
            }

            23 -> {
                controller.popBackStack()
            }

            24 -> {
                controller.navigate("profile/notifications")
            }

            25 -> {
                controller.navigate("privacy/diagnostics")
            }

            26 -> {
                controller.navigate("privacy")
            }

            27 -> {
                controller.navigate("privacy/spirit-mode")
            }

            28 -> {
                controller.navigate("privacy/protected-media")
            }

            else -> {
                controller.navigate("profile/notifications")
            }
        }
    }
}
