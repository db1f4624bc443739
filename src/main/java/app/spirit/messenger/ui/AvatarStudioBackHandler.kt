/*
 * A back-press callback object bound to one view model and one exit callback.
 */
package app.spirit.messenger.ui

internal class AvatarStudioBackHandler(
    private val model: AvatarStudioViewModel,
    private val onBack: () -> Unit,
    private val classId: Byte,
) : () -> Unit {
    public override operator fun invoke() {
        // Leaves the route only when the view model did not consume the back press itself.
        when (classId) {
            // model.onBack runs on every press, so any state it changes is updated even when the
            // outer onBack then fires.
            0.toByte() -> if (!model.onBack()) onBack()
            else -> if (!model.onBack()) onBack()
        }
    }
}
