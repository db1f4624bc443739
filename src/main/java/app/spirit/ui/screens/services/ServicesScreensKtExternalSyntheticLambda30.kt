/*
 * Turns one listing-editor action into a no-argument callback with a captured index. classId 0
 * passes the index to actions.onRemovePhoto, and any other id passes the same value to
 * actions.onRadius.
 */
package app.spirit.ui.screens.services

class ServicesScreensKtExternalSyntheticLambda30(
    private val actions: ListingEditorActions,
    private val index: Int,
    private val classId: Byte
) : Function0<Any?> {
    override fun invoke(): Any? {
        val unit = Unit
        val index = this.index
        val actions = this.actions
        when (this.classId.toInt()) {
            0 -> {
                actions.onRemovePhoto.invoke(index)
                return unit
            }
            else -> {
                actions.onRadius.invoke(index)
                return unit
            }
        }
    }
}
