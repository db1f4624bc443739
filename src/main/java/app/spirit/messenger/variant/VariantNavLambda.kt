/*
 * Maps classId to a single action on the given NavHostController, so one class can serve as
 * several click handlers; every branch returns Unit instead of a route result.
 */
package app.spirit.messenger.variant

import androidx.navigation.NavHostController

class VariantNavLambda(private val controller: NavHostController, private val classId: Byte) : Function0<Any?> {
    override fun invoke(): Any? {
        val b = classId
        val unit = Unit
        when (b.toInt()) {
            0 -> {
                controller.navigate("privacy/spirit-mode/recovery")
                return unit
            }
            // Cases 1 and 2 do the same thing, as do cases 5 and 6 below.
            1 -> {
                controller.popBackStack()
                return unit
            }
            2 -> {
                controller.popBackStack()
                return unit
            }
            3 -> {
                controller.navigate("services/sell")
                return unit
            }
            4 -> {
                controller.navigate("profile/picture")
                return unit
            }
            5 -> {
                controller.navigate("gallery/add")
                return unit
            }
            6 -> {
                controller.navigate("gallery/add")
                return unit
            }
            else -> {
                controller.navigate("privacy/spirit-mode/setup")
                return unit
            }
        }
    }
}
