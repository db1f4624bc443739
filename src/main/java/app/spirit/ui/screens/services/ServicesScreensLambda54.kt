/*
 * Holds one call's chip items, selected value, selection callback and modifier, and forwards them
 * unchanged by name. A rerun therefore draws the same chips and reports taps to the same callback.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// Runs ChipRow again with the captured arguments when its scope recomposes.
internal class ServicesScreensLambda54(
    private val list: List<Pair<String, String>>,
    private val selected: String?,
    private val onSelect: (String?) -> Unit,
    private val modifier: Modifier
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ChipRow(
            items = ArrayList(list),
            selected = selected,
            onSelect = { onSelect(it as String?) },
            modifier = modifier
        )
    }
}
