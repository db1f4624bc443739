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

/** The progress line the sign-up and restore screens show for [step]. */
fun registerProgressText(step: RegisterStep): String = when (step) {
    RegisterStep.CreatingKeys -> "Creating your keys\u2026"
    RegisterStep.Securing -> "Securing your account\u2026"
    RegisterStep.SavingBackup -> "Saving your backup\u2026"
    RegisterStep.FindingBackup -> "Finding your backup\u2026"
    RegisterStep.Restoring -> "Restoring your account\u2026"
}
