/*
 * Lets Compose re-run VisibilityRow during recomposition: it holds the row's arguments and replays
 * them when the runtime calls back.
 */
package app.spirit.ui.screens.profile

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

// Recomposition callback that re-invokes VisibilityRow with the captured arguments.
class VisibilityRowRestartLambda(
    private val labels: List<String>,
    private val description: String,
    private val value: String,
    private val enabled: Boolean,
    private val checked: Boolean,
    private val onClick: Function0<Unit>,
    changed: Int
): Function2<GapComposer, Int, Unit> {
    /** The incoming changed value is ignored. */
    override fun invoke(
        composer: GapComposer,
        changed: Int
    ) {
        app.spirit.ui.screens.profile.VisibilityRow(
            labels,
            description,
            value,
            enabled,
            checked,
            onClick,
        )
    }
}
