/*
 * Turns a bound id and a selector byte into a single navigate call on the controller, so one
 * callback type serves many buttons. Each invoke reads only its constructor values and issues at
 * most one navigation.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController

/**
 * Navigates to a route built from a bound value.
 *
 * @property controller Navigation controller receiving the route navigation command.
 *
 * @property id Value the route is built from.
 *
 * @property classId Selects the route form.
 */
class RouteNavigationAction(private val controller: NavHostController, private val id: String?, private val classId: Byte = 2) : Function0<Unit> {

    /**
     * Navigates to the route selected by [classId]; the plain-route form does nothing when [id] is null.
     */
    override fun invoke() {
        // Routes are built by joining strings, so the id must already fit the destination pattern;
        // for example, classId 4 with id abc navigates to chat/abc/privacy.
        when (classId.toInt()) {
            0 -> controller.navigate("contact/".plus(id))
            1 -> controller.navigate("services/edit/".plus(id))
            2 -> if (id != null) {
                controller.navigate(id)
            }
            3 -> controller.navigate("qr/verify/".plus(id))
            4 -> controller.navigate("chat/" + id + "/privacy")
            5 -> controller.navigate("contact/" + id + "/settings")
            // Unlike form 2, this form asserts a non-null id, so a null id throws
            // NullPointerException before navigate is reached.
            6 -> controller.navigate(id!!)
            7 -> controller.navigate("chat/" + id + "/privacy")
            8 -> controller.navigate("chat/" + id + "/spirit")
            9 -> controller.navigate("contact/" + id + "/settings")
            10 -> controller.navigate("chat/" + id + "/spirit")
            else -> controller.navigate("contact/" + id + "/settings")
        }
    }
}
