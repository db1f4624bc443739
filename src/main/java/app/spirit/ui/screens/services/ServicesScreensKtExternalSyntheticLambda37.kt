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
        MyListingSheet(
            ui,
            actions,
            flag,
            function as Function0<Unit>,
        )
        return Unit
    }
}
