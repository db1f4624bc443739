/*
 * Passes edited text to `actions`. Kind 0 sends the first 300 characters as the description; other
 * kinds send the first 200 as a refine hint.
 */
package app.spirit.ui.screens.profile

internal class AvatarStudioTextCallback(
    private val actions: AvatarStudioActions,
    private val kind: Byte,
) : (String) -> Unit {
    override fun invoke(text: String) {
        when (kind.toInt()) {
            0 -> actions.onDescription(text.take(300))
            else -> actions.onRefineHint(text.take(200))
        }
    }
}
