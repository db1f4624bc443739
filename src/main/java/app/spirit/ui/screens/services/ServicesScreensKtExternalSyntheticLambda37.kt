/*
 * Re-renders one MyListingSheet from captured arguments. p1 is the composer and p2 is ignored.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class ServicesScreensKtExternalSyntheticLambda37(
    private val ui: MyListingUi,
    private val actions: MyListingsActions,
    private val flag: Boolean,
    private val function: Function0<*>,
    private val changed: Int
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        // Sets bit 0 of the stored changed value before updateChangedFlags. For example, 6 becomes
        // 7, and a value that already has bit 0 set is unchanged.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        MyListingSheet(
            ui,
            actions,
            flag,
            function as Function0<Unit>,
            composer,
            updateChangedFlags
        )
        return Unit
    }
}
