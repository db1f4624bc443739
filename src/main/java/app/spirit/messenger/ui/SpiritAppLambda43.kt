/*
 * Runs a fixed navigation step for the selector classId and returns Unit. Many selectors pop the
 * back stack, and the rest navigate to a literal route, some of them with an options block from
 * PinChooserLambda0.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController
import kotlin.Unit

class SpiritAppLambda43(val controller: NavHostController, val classId: Byte) : Function0<Any> {
    override fun invoke(): Any {
        val unit = Unit
        val navController = controller
        when (classId.toInt()) {
            // The Boolean returned by popBackStack is dropped, so the caller is never told when
            // nothing was popped.
            0, 12, 13, 14, 17, 18, 19, 24, 26, 27, 28 -> navController.popBackStack()
            1 -> navController.navigate("profile/account")
            2 -> navController.navigate("profile/open-source")
            3 -> navController.navigate("profile/help")
            4 -> navController.navigate("privacy/spirit-mode")
            5 -> navController.navigate("privacy/protected-media")
            6 -> navController.navigate("privacy/spirit-mode/recovery")
            7 -> navController.navigate("find")
            8 -> navController.navigate("requests")
            9 -> navController.navigate("chats/locked")
            10 -> navController.navigate("backup/check")
            11 -> navController.navigate("backup/new")
            // These three calls use the navigate overload that takes a builder lambda, so
            // PinChooserLambda0 sets the navigation options for that transition.
            15 -> navController.navigate("privacy/spirit-mode/recovery", PinChooserLambda0(25.toByte()))
            16 -> navController.navigate("backup/new", PinChooserLambda0(26.toByte()))
            20 -> navController.navigate("privacy/spirit-mode/recovery")
            21, 23 -> navController.navigate("privacy/chatlock")
            22 -> navController.navigate("chats", PinChooserLambda0(27.toByte()))
            25 -> navController.navigate("backup/change")
            else -> navController.navigate("privacy/protected-media")
        }
        return unit
    }
}
