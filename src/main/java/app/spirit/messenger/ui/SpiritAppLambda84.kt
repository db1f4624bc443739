/*
 * Back press on a view model's screen; [classId] picks the model: 1 closes the ProfileViewModel's
 * delete dialog.
 */
package app.spirit.messenger.ui

class SpiritAppLambda84(private val model: Any, private val classId: Int) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            1 -> (model as ProfileViewModel).onDeleteDismissed()
            else -> throw IllegalArgumentException("No back action $classId")
        }
    }
}
