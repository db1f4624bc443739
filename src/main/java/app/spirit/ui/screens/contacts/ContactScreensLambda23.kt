/*
 * Calls onContact with the contactId of the chat row it was built for.
 */
package app.spirit.ui.screens.contacts

/** Opens the contact behind a chat row. */
internal class ContactScreensLambda23(
    private val onContact: (String) -> Unit,
    private val conv: ChatRowUi,
) : () -> Unit {
    override fun invoke() {
        onContact(conv.contactId)
    }
}
