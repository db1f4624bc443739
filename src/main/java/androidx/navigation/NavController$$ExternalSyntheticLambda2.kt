/*
 * An app lambda class R8 named after Navigation's NavController: the routes' no-argument
 * navigation callbacks over one controller, picked by a byte. 2, 8 and 16 go back (own gallery,
 * public gallery, seller dashboard); 3 opens the add-to-gallery route.
 */
package androidx.navigation

class `NavController$$ExternalSyntheticLambda2`(private val controller: NavController, private val classId: Byte) : Function0<Unit> {
    override fun invoke() {
        when (classId.toInt()) {
            3 -> controller.navigate("gallery/add")
            else -> controller.popBackStack()
        }
    }
}
