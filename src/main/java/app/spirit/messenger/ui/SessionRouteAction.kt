/*
 * Issues one fixed navigate call per selector, but only when the captured session is non-null.
 * With a null session, invoke does nothing for every selector, since the check uses the value
 * bound at construction.
 */
package app.spirit.messenger.ui

import androidx.navigation.NavHostController
import app.spirit.messenger.data.AppSession

/**
 * Navigates to a session-dependent route when a session exists.
 *
 * @property classId Selects the PIN change, wallet buy or wallet redeem route.
 */
class SessionRouteAction(private val session: AppSession?, private val controller: NavHostController, private val classId: Byte) : Function0<Unit> {

    override fun invoke() {
        when (classId.toInt()) {
            0 -> if (session != null) {
                controller.navigate("pin/change")
            }
            1 -> if (session != null) {
                controller.navigate("wallet/buy")
            }
            else -> if (session != null) {
                controller.navigate("wallet/redeem")
            }
        }
    }
}
