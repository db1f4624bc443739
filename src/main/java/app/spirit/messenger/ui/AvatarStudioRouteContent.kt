/*
 * Exposes AvatarStudioRoute as a composable function object taking a composer and change flags,
 * always forwarding the same view model and callbacks it was built with.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

internal class AvatarStudioRouteContent(
    private val model: AvatarStudioViewModel,
    private val onBack: () -> Unit,
    private val onDone: () -> Unit,
    changed: Int,
    private val classId: Byte,
) : (GapComposer, Int) -> Unit {
    public override operator fun invoke(composer: GapComposer, changed: Int) {
        when (classId) {
            // Both branches ignore the incoming changed argument and pass flags derived from the
            // constant 1.
            0.toByte() -> AvatarStudioRoute(model, onBack, onDone, composer, Updater.updateChangedFlags(1))
            else -> AvatarStudioRoute(model, onBack, onDone, composer, Updater.updateChangedFlags(1))
        }
    }
}
