/*
 * Holds a ListingDetailUi and a no-argument callback, and on each run draws either the seller row
 * or the listing gallery from them.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.Composable

// classId 0 runs SellerRow again, any other id ListingGallery.
internal class ServicesScreensLambda73(
    private val ui: ListingDetailUi,
    private val function: Function0<Unit>,
    private val classId: Int
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        when (classId) {
            0 -> {
                // Whichever composable is chosen receives the same ui and callback.
                SellerRow(ui, function)
            }
            1 -> {
                ListingGallery(ui, function)
            }
            else -> {
                ListingGallery(ui, function)
            }
        }
    }
}
