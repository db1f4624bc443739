/*
 * Runs one navigation action for the selector classId, taking either a SpiritTab or a string from
 * its single argument, and always returns Unit. String arguments are appended to a fixed route
 * prefix. Several selectors share a prefix, so different callers can reach the same destination.
 */
package app.spirit.messenger.ui

import android.net.Uri
import androidx.navigation.NavHostController
import app.spirit.ui.components.SpiritTab
import kotlin.Unit
import okio.Options

class SpiritAppLambda4(val controller: NavHostController, val classId: Byte) : Function1<Any?, Any> {
    override fun invoke(p1: Any?): Any {
        val unit = Unit
        val navController = controller
        when (classId.toInt()) {
            0 -> {
                // Tab selectors 0, 11, 12 and 14 all pass the controller and the tab to
                // Options.Companion.tab. The tab bars hand over the tab's route.
                val tab = p1 as? SpiritTab ?: SpiritTab.entries.first { it.route == p1 }
                Options.Companion.tab(navController, tab)
            }
            1 -> {
                val placeName = p1 as String
                // The string is appended without escaping, so a slash in it adds extra path
                // segments to the route.
                navController.navigate("gallery/view/me/".plus(placeName))
            }
            2, 3, 4, 6 -> {
                val slug = p1 as String
                navController.navigate("services/order/".plus(slug))
            }
            5 -> {
                val slug = p1 as String
                navController.navigate("services/edit/".plus(slug))
            }
            7, 15, 17 -> {
                val slug = p1 as String
                navController.navigate("services/listing/".plus(slug))
            }
            8, 13 -> {
                val chatId = p1 as String
                navController.navigate("chat/".plus(chatId))
            }
            9 -> {
                val id = p1 as String
                // Only this selector escapes its argument: Uri.encode turns a/b into a%2Fb, which
                // keeps the whole id inside one path segment.
                navController.navigate("profile/open-source/" + Uri.encode(id))
            }
            10 -> {
                val contactId = p1 as String
                navController.navigate("contact/".plus(contactId))
            }
            11, 12, 14 -> {
                val tab = p1 as? SpiritTab ?: SpiritTab.entries.first { it.route == p1 }
                Options.Companion.tab(navController, tab)
            }
            16 -> {
                val placeName = p1 as String
                navController.navigate("gallery/view/me/".plus(placeName))
            }
            else -> {
                val slug = p1 as String
                navController.navigate("services/listing/".plus(slug))
            }
        }
        return unit
    }
}
