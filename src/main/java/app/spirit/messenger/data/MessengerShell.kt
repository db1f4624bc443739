/*
 * Members the app shell (MainActivity's pieces, AppSession's steps, the root routes) calls on the
 * domain classes and no file declares.
 */
package app.spirit.messenger.data

import app.spirit.messenger.notify.BackgroundCheck
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.notify.SpiritWakeupService

/** One background check for a wakeup; a build without config has the check turned off. */
internal suspend fun SpiritWakeupService.runBackgroundCheck(): BackgroundCheck.Outcome {
    val config = OrderRules.fromBuild() ?: return BackgroundCheck.Outcome.Disabled
    return BackgroundDelivery.check(this, config).run()
}
