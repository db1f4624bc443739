/*
 * Re-enters either SpiritBottomNavigation or LazyLayoutKt.LazyLayoutPinnableItem from three
 * untyped slots and two ints. The class id set by the constructor picks the target. The ints mean
 * different things per branch: two data arguments for the navigation bar, or an index and a
 * changed mask for the pinnable item.
 */
package app.spirit.ui.components

import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnedItemList
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier

/**
 * Restart lambda that calls a composable again with the captured arguments; [classId] selects which one.
 */
class SpiritAppComponentsLambda51 private constructor(
    private val `classId`: Byte,
    private val `slot0`: Any?,
    private val `slot1`: Any?,
    private val `slot2`: Any?,
    private val `slot3`: Int,
    private val `slot4`: Int
) : Function2<Any?, Any?, Unit> {
    
    /**
     * The changed argument is never read; each branch builds its own mask.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        when (classId.toInt()) {
            0 -> {
                val tab = slot0 as SpiritTab
                val onTabSelected = slot1 as Function1<SpiritTab, Unit>
                val modifier = slot2 as Modifier
                // Uses the constant 7 rather than any captured mask, so this call always gets the
                // same changed flags.
                val updateChangedFlags = Updater.updateChangedFlags(7)
                // Slot3 and slot4 are passed as ordinary arguments here, not as masks.
                SpiritBottomNavigation(tab, onTabSelected, modifier, slot3, slot4)
            }
            else -> {
                val pinnedItems = slot1 as LazyLayoutPinnedItemList
                val content = slot2 as ComposableLambdaImpl
                // Key comes from slot0, index from slot3, and slot4 is the changed mask with its
                // lowest bit set.
                LazyLayoutPinnableItem(slot0, slot3, pinnedItems, content as () -> Unit)
            }
        }
    }
    
    /**
     * The last parameter is discarded, which matches the constant mask used in branch 0.
     */
    constructor(tab: SpiritTab, onTabSelected: Function1<SpiritTab, Unit>, modifier: Modifier, slot3: Int, slot4: Int, ignored: Int) : this(0, tab, onTabSelected, modifier, slot3, slot4)

    /**
     * Index is stored in slot3 and flags in slot4, the reverse of the parameter order.
     */
    constructor(key: Any?, index: Int, pinnedItems: LazyLayoutPinnedItemList, content: ComposableLambdaImpl, flags: Int) : this(1, key, pinnedItems, content, index, flags)
}
