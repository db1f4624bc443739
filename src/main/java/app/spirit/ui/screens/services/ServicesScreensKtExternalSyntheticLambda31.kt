/*
 * Builds no-argument callbacks for fixed listing-editor choices. classId 0 calls
 * actions.onInPerson(false), 1 calls it with true, and any other id calls actions.onRadius(null).
 */
package app.spirit.ui.screens.services

class ServicesScreensKtExternalSyntheticLambda31(
    private val actions: ListingEditorActions,
    private val classId: Byte
) : Function0<Any?> {
    override fun invoke(): Any? {
        val unit = Unit
        val actions = this.actions
        when (this.classId.toInt()) {
            0 -> {
                actions.onInPerson.invoke(false)
                return unit
            }
            1 -> {
                actions.onInPerson.invoke(true)
                return unit
            }
            else -> {
                actions.onRadius.invoke(null)
                return unit
            }
        }
    }
}
